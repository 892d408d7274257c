package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

/**
 * Representation of a single UI node.
 *
 * @property id Integer identifier of the node.
 * @property text Text of the node.
 * @property role Role of the UI element (e.g., "button").
 * @property bounds Bounds of the node.
 * @property isScrollable True if the element is scrollable.
 * @property isClickable True if the element is clickable.
 * @property scrollableParentId ID of the scrollable parent node (null if none).
 * @property visible Whether the node is visible; defaults to true.
 * @property keyboardType Keyboard type of the node, or null.
 */
@Serializable
data class UINode(
    val id: Int,
    val text: String,
    val role: String,
    val bounds: NodeBounds,
    val isScrollable: Boolean,
    val isClickable: Boolean,
    val scrollableParentId: Int?,
    val visible: Boolean = true,
    val keyboardType: String? = null
)
