/*
 * Parsed mission: required id, optional goal, and ordered steps.
 */
package ai.wellelor.embed.core.intelligence.protocol

data class MissionMessage(
    val missionId: String,
    val goal: String? = null,
    val steps: List<MissionStep> = emptyList(),
)
