/*
 * Mutable staging record for one node during normalization. Six fields are var (role, subtreeText,
 * identifier, childIndices, siblingIndex, depth) so later passes can revise them after the record
 * is created; the rest are fixed at construction. Parent and children are held as integer indices,
 * not as object references.
 */
package ai.wellelor.embed.core.intelligence.tree

/**
 * Mutable record for one node while the tree is being normalized; [build] turns it into the
 * immutable [NormalizedNode].
 */
internal class NormBuilder(
    val rawId: String,
    val nativeTag: Int?,
    var role: NodeRole,
    val text: String,
    val normalizedText: String,
    val normalizedTokens: List<String>,
    var subtreeText: String,
    val bounds: Bounds?,
    var identifier: String?,
    val testID: String?,
    val value: String?,
    val placeholder: String?,
    val tappable: Boolean,
    val scrollable: Boolean,
    val editable: Boolean,
    val selected: Boolean,
    val checked: CheckedState?,
    val secure: Boolean,
    val actions: List<WireAction>,
    val layer: Int,
    val overlayId: Int,
    val parentIndex: Int,
    var childIndices: List<Int>,
    var siblingIndex: Int,
    var depth: Int,
) {
    /**
     * Copies each field as it stands when called; reassigning a var field afterwards leaves an
     * already built node unchanged, so call this only after every revision is done.
     */
    fun build(): NormalizedNode = NormalizedNode(
        rawId = rawId,
        nativeTag = nativeTag,
        role = role,
        text = text,
        normalizedText = normalizedText,
        normalizedTokens = normalizedTokens,
        subtreeText = subtreeText,
        bounds = bounds,
        identifier = identifier,
        testID = testID,
        value = value,
        placeholder = placeholder,
        tappable = tappable,
        scrollable = scrollable,
        editable = editable,
        selected = selected,
        checked = checked,
        secure = secure,
        actions = actions,
        layer = layer,
        overlayId = overlayId,
        parentIndex = parentIndex,
        childIndices = childIndices,
        siblingIndex = siblingIndex,
        depth = depth,
    )
}
