/*
 * One mission step: action name, target to find, and parameters object.
 */
package ai.wellelor.embed.core.intelligence.protocol

import kotlinx.serialization.json.JsonObject

data class MissionStep(
    val action: String,
    val target: FindTarget,
    val params: JsonObject = JsonObject(emptyMap()),
)
