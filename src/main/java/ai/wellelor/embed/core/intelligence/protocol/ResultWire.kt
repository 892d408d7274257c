/*
 * Builds the JSON frames the device sends back for verification, info-query and find-candidates
 * steps. Each builder writes `type`, `mission_id` and `step_index` first, then its payload, then a
 * `timestamp`. The timestamp comes from the [WireClock] the caller passes in, so a fixed clock can
 * be supplied where an exact value is needed. Optional strings go through `putIfNotEmpty`.
 */
package ai.wellelor.embed.core.intelligence.protocol

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builders for *device-originated* wire results, above all
 * `verification_result` with its `{type, mission_id, step_index, success,
 * evidence, timestamp}` shape.
 *
 * `failureReason`/`strategy`/`stableId` are emitted only when non-empty.
 */
object ResultWire {

    /**
     * Reports whether step `step_index` of mission `mission_id` succeeded.
     * `evidence` names the signals observed.
     */
    fun verificationResult(
        missionId: String,
        stepIndex: Int,
        success: Boolean,
        evidence: List<Evidence>,
        clock: WireClock,
        failureReason: String? = null,
        strategy: String? = null,
    ): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("verification_result"))
        put("mission_id", JsonPrimitive(missionId))
        put("step_index", JsonPrimitive(stepIndex))
        put("success", JsonPrimitive(success))
        // Each [Evidence] is written as its `wire` string, in list order. An empty list still
        // produces `"evidence": []` rather than leaving the key out.
        put("evidence", buildJsonArray { evidence.forEach { add(JsonPrimitive(it.wire)) } })
        // The clock is read once, as this frame is built, so two frames built in sequence may
        // carry different timestamps.
        put("timestamp", JsonPrimitive(clock.nowIso()))
        putIfNotEmpty("failure_reason", failureReason)
        putIfNotEmpty("strategy", strategy)
    }

    /** Answer to an `info_query`. */
    fun infoQueryResponse(
        missionId: String,
        stepIndex: Int,
        value: String,
        clock: WireClock,
        stableId: String? = null,
    ): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("info_query_response"))
        put("mission_id", JsonPrimitive(missionId))
        put("step_index", JsonPrimitive(stepIndex))
        put("value", JsonPrimitive(value))
        put("timestamp", JsonPrimitive(clock.nowIso()))
        putIfNotEmpty("stable_id", stableId)
    }

    /** Answer to a `find_candidates` request. */
    fun findCandidatesResponse(
        missionId: String,
        stepIndex: Int,
        candidates: List<CandidateWire>,
        clock: WireClock,
        ambiguous: Boolean = false,
    ): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("find_candidates_response"))
        put("mission_id", JsonPrimitive(missionId))
        put("step_index", JsonPrimitive(stepIndex))
        // Candidates keep the caller's order. An empty list still yields `"candidates": []`, so
        // readers can rely on the key being present.
        put("candidates", buildJsonArray {
            candidates.forEach { c ->
                add(buildJsonObject {
                    put("id", JsonPrimitive(c.id))
                    put("text", JsonPrimitive(c.text))
                    put("role", JsonPrimitive(c.role))
                    // Missing bounds are written as an explicit null rather than dropping the key.
                    val bounds = c.bounds
                    if (bounds != null) {
                        // Bounds are written as a flat array of their elements, in list order.
                        put("bounds", buildJsonArray { bounds.forEach { add(JsonPrimitive(it)) } })
                    } else {
                        put("bounds", JsonNull)
                    }
                    put("visible", JsonPrimitive(c.visible))
                })
            }
        })
        // `ambiguous` is always written, including the default `false`, unlike the optional
        // strings in the other builders.
        put("ambiguous", JsonPrimitive(ambiguous))
        put("timestamp", JsonPrimitive(clock.nowIso()))
    }
}
