/*
 * Holds one immutable record of a UI element's text, geometry, state and flags, with tree position
 * kept as Int fields instead of references to other nodes.
 */
package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Data-class equality compares every field, including index and visibleFraction; only the nullable
 * fields and secure have defaults.
 */
@EmbedInternalApi
data class UiNode(
    val stableId: String,
    val role: NodeRole,
    val text: String,
    val normalizedText: String,
    val normalizedTokens: List<String>,
    val subtreeText: String,
    val bounds: Bounds? = null,
    val visible: Boolean,
    val visibleFraction: Double,
    val hasAction: Boolean,
    val actions: List<WireAction>,
    val scrollable: Boolean,
    val editable: Boolean,
    val tappable: Boolean,
    val selected: Boolean,
    val checked: CheckedState? = null,
    val layer: Int,
    val overlayId: Int,
    val identifier: String? = null,
    val testID: String? = null,
    val value: String? = null,
    val placeholder: String? = null,
    val secure: Boolean = false,
    val rawId: String,
    val nativeTag: Int? = null,
    val index: Int,
    val parentIndex: Int,
    val childIndices: List<Int>,
    val siblingIndex: Int,
    val depth: Int,
)
