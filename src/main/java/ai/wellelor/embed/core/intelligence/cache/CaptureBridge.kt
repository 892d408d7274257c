package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/** [UiNode] -> [WireNode]. */
@EmbedInternalApi
public fun UiNode.toCacheWireNode(parentId: String? = null): WireNode = WireNode(
    id = stableId,
    role = role.wire,
    testId = testID ?: identifier,
    text = text,
    value = if (secure) null else value,
    placeholder = placeholder,
    subtreeText = subtreeText.ifEmpty { null }.takeIf { !it.equals(text, ignoreCase = true) },
    actions = actions.map { it.wire },
    tappable = tappable,
    editable = editable,
    scrollable = scrollable,
    visible = visible,
    visibleFraction = visibleFraction.takeIf { it > 0.0 && it < 1.0 },
    selected = selected,
    // The CheckedState enum name, lowercased.
    checked = checked?.name?.lowercase(),
    secure = secure,
    bounds = bounds?.let { listOf(it.left, it.top, it.right, it.bottom) },
    parentId = parentId,
    depth = depth,
    layer = layer,
)

/** Every node of the snapshot as wire nodes, with parent ids resolved by index. */
public fun UiSnapshot.toCacheWireNodes(): List<WireNode> {
    val idByIndex = nodes.associate { it.index to it.stableId }
    // A parent index with no matching node yields a null parentId.
    return nodes.map { n -> n.toCacheWireNode(idByIndex[n.parentIndex]) }
}

/** Only the nodes outside any overlay (overlayId 0). */
public fun UiSnapshot.toCacheBaseNodes(): List<WireNode> {
    val idByIndex = nodes.associate { it.index to it.stableId }
    // The index map covers all nodes, so a base node whose parent sits in an overlay still gets
    // that parent's id.
    return nodes.filter { it.overlayId == 0 }.map { n -> n.toCacheWireNode(idByIndex[n.parentIndex]) }
}

/**
 * Build one [OverlayBucket] per resolved overlay, each carrying exactly its own
 * nodes and paths, keyed by the overlay's overlayKey.
 * Empty when nothing overlays.
 */
public fun UiSnapshot.toCacheOverlayBuckets(): List<OverlayBucket> {
    if (overlays.isEmpty()) return emptyList()
    val idByIndex = nodes.associate { it.index to it.stableId }
    val viewport = toCacheViewport()
    // Nodes tagged with an overlay id that has no registered overlay fall into no bucket and are
    // not base nodes either; orphanedOverlayNodeCount reports them.
    return overlays.map { o ->
        val own = nodes.filter { it.overlayId == o.overlayId }
        // Paths are kept only for keys matching one of this overlay's own stable ids, so buckets
        // never share a path.
        OverlayBucket(
            overlayKey = o.overlayKey,
            kind = o.kind,
            source = o.source,
            layer = o.layer,
            parentOverlayKey = o.parentOverlayKey,
            viewport = viewport,
            nodes = own.map { n -> n.toCacheWireNode(idByIndex[n.parentIndex]) },
            paths = paths.filterKeys { k -> own.any { it.stableId == k } },
        )
    }
}

/** Count of nodes tagged with an overlay id that were never registered. */
public fun UiSnapshot.orphanedOverlayNodeCount(): Int {
    if (nodes.isEmpty()) return 0
    val ids = overlays.mapTo(HashSet()) { it.overlayId }
    // Overlay id 0 marks base nodes, so they never count as orphaned.
    return nodes.count { it.overlayId != 0 && it.overlayId !in ids }
}

/**
 * Width then height, for example [1080.0, 2400.0].
 */
public fun UiSnapshot.toCacheViewport(): List<Float> =
    listOf(viewport.width.toFloat(), viewport.height.toFloat())
