package ai.wellelor.embed.core.intelligence.tree

/**
 * Context-budget pruning for the flat snapshot node list: keeps the
 * highest-priority nodes (scrollable, then tappable with text, then text,
 * visible before hidden) up to [maxNodes], restored to index order.
 */

private fun priorityRank(n: UiNode): Int = when {
    n.scrollable -> 0
    n.tappable && !n.text.isBlank() -> 1
    !n.text.isBlank() -> 2
    else -> 3
}

internal fun applySnapshotBudget(nodes: List<UiNode>, maxNodes: Int?): List<UiNode> {
    // Null or non-positive maxNodes disables pruning and returns the input list itself.
    if (maxNodes == null || maxNodes <= 0 || nodes.size <= maxNodes) return nodes
    // The stable sort keeps input order among ties before the index re-sort.
    return nodes
        .sortedWith(
            compareBy(::priorityRank, { if (it.visible) 0 else 1 })
        )
        .take(maxNodes)
        .sortedBy { it.index }
}
