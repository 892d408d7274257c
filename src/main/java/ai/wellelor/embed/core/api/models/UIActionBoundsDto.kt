/*
 * Serializable rectangle given by its top, left, bottom and right integer edges.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UIActionBoundsDto(
    val top: Int,
    val left: Int,
    val bottom: Int,
    val right: Int,
)
