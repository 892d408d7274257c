/*
 * Serializable request holding a command and its screen, node and user strings.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.Serializable

@Serializable
internal data class UIActionRequest(
    val command: String,
    val screen: String,
    val nodes_compact: String,
    val app_user_id: String,
)
