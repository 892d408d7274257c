/*
 * Builds the outgoing mission_status and mission_phase JSON objects, each tagged with the mission
 * id. status writes the MissionStatus wire string, and phase writes the step index and the
 * StepPhase wire string.
 */
package ai.wellelor.embed.core.intelligence.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Builds the mission status / phase wire messages. */
object MissionWire {
    fun status(
        missionId: String,
        status: MissionStatus,
        stepIndex: Int? = null,
        failureReason: String? = null,
        goal: String? = null,
    ): JsonObject = buildJsonObject {
        put("type", "mission_status")
        put("mission_id", missionId)
        // The wire string is the same one MissionStatus.fromWire matches when parsing.
        put("status", status.wire)
        putIfNotNull("step_index", stepIndex)
        putIfNotEmpty("failure_reason", failureReason)
        putIfNotEmpty("goal", goal)
    }

    fun phase(
        missionId: String,
        stepIndex: Int,
        phase: StepPhase,
        hints: List<String>? = null,
    ): JsonObject = buildJsonObject {
        put("type", "mission_phase")
        put("mission_id", missionId)
        // Unlike in status, step_index is always written here because the parameter is
        // non-nullable.
        put("step_index", stepIndex)
        put("phase", phase.wire)
        putIfNotEmpty("hints", hints)
    }
}
