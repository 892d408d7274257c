/*
 * Holds one UI action reply decoded by kotlinx.serialization, which maps snake_case JSON keys onto
 * properties; every field is nullable and becomes null when its key is absent.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UIActionResponse(
    val action: String? = null,
    @SerialName("node_id") val nodeId: Int? = null,
    @SerialName("scroll_y") val scrollY: Int? = null,
    @SerialName("scrollable_parent_id") val scrollableParentId: Int? = null,
    val bounds: UIActionBoundsDto? = null,
    @SerialName("spoken_confirmation") val spokenConfirmation: String? = null
)
