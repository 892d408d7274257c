package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * A single node of a flattened component tree, as checked by
 * [RawNodeValidator].
 */
@EmbedInternalApi
data class RawNode(
    val rawId: String,
    val nativeTag: Int? = null,
    val kind: ComponentKind = ComponentKind.VIEW,
    val bounds: Bounds? = null,
    val testID: String? = null,
    val identifier: String? = null,
    val accessibilityLabel: String? = null,
    val accessibilityRole: String? = null,
    val text: String? = null,
    val value: String? = null,
    val placeholder: String? = null,
    val disabled: Boolean? = null,
    val checked: CheckedState? = null,
    val selected: Boolean? = null,
    val tappable: Boolean = false,
    val scrollable: Boolean = false,
    val editable: Boolean = false,
    /** True for a secure text field; such a node must not carry a [value] (`RawNodeValidator`'s `SECURE_VALUE_PRESENT` check). */
    val secure: Boolean = false,
    val parentIndex: Int,
    val siblingIndex: Int = 0,
    val depth: Int = 0,
    val layer: Int = 0,
    val overlayId: Int = 0,
)
