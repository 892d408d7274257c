package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Normalized tree node: raw and normalized text, semantics, tree links
 * (parent, children, sibling index, depth), layer and interaction flags.
 */
@EmbedInternalApi
data class NormalizedNode(
    val rawId: String,
    val nativeTag: Int? = null,
    val role: NodeRole,
    val text: String,
    val normalizedText: String,
    val normalizedTokens: List<String>,
    val subtreeText: String,
    val bounds: Bounds? = null,
    val identifier: String? = null,
    val testID: String? = null,
    val value: String? = null,
    val placeholder: String? = null,
    val tappable: Boolean,
    val scrollable: Boolean,
    val editable: Boolean,
    val selected: Boolean,
    val checked: CheckedState? = null,
    val secure: Boolean = false,
    val actions: List<WireAction>,
    val layer: Int,
    val overlayId: Int,
    val parentIndex: Int,
    val childIndices: List<Int>,
    val siblingIndex: Int,
    val depth: Int,
)
