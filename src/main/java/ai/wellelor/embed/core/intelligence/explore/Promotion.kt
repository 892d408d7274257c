package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.tree.NodeRole
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * Returns ancestors of node, nearest first, stopping before the first one that fails a stop rule,
 * so the node itself is never included.
 */
internal fun boundedAncestors(
    snapshot: UiSnapshot,
    node: UiNode,
    maxDepth: Int,
    /**
     * Whether to stop at ancestors larger than 80 % of the viewport area and at multi-item
     * sections (see [isMultiItemSection]). With `false` only the boundary, layer and scroll
     * stops apply.
     */
    applyAreaCap: Boolean,
): List<UiNode> {
    val startLayer = node.layer
    val maxArea = if (applyAreaCap) {
        // For a 1080×2400 viewport the cap is 2,592,000 × 0.8 = 2,073,600 px².
        snapshot.viewport.width.toDouble() * snapshot.viewport.height * MAX_HIGHLIGHT_VIEWPORT_FRAC
    } else {
        // Infinity means the area test below never stops the walk.
        Double.POSITIVE_INFINITY
    }
    val out = mutableListOf<UiNode>()
    var current = node
    val seen = mutableSetOf<Int>()
    repeat(maxDepth) {
        val p = current.parentIndex
        // The seen set guards against parent cycles. Once p is negative, repeated or missing,
        // current stays the same, so every remaining iteration skips in the same way.
        if (p < 0 || !seen.add(p)) return@repeat
        val parent = snapshot.nodes.getOrNull(p) ?: return@repeat
        // Stop at boundary roles, a different layer, scrollables, oversized ancestors and
        // (with the area cap) multi-item sections.
        if (parent.role in HIGHLIGHT_BOUNDARY_ROLES || parent.layer != startLayer || parent.scrollable) return out
        if (areaOf(parent.bounds) > maxArea) return out
        if (applyAreaCap && isMultiItemSection(snapshot, parent)) return out
        out.add(parent)
        current = parent
    }
    return out
}

/**
 * True when [node] has two or more direct children that are non-tappable nodes with a
 * [HIGHLIGHT_CONTAINER_ROLES] role and non-empty subtree text.
 */
internal fun isMultiItemSection(snapshot: UiSnapshot, node: UiNode): Boolean {
    var cards = 0
    for (ci in node.childIndices) {
        val c = snapshot.nodes.getOrNull(ci) ?: continue
        if (!c.tappable && c.role in HIGHLIGHT_CONTAINER_ROLES && c.subtreeText.isNotEmpty()) {
            // Counting ends at the second qualifying child; more children don't change the answer.
            if (++cards >= 2) return true
        }
    }
    return false
}

/**
 * True when [node] is a container worth outlining: either it has a [HIGHLIGHT_CONTAINER_ROLES]
 * role, or it is not a text, heading or image node and its area is at least 1.3× [leafArea].
 */
internal fun isHighlightContainer(node: UiNode, leafArea: Double): Boolean {
    // 1. Container roles.
    if (node.role in HIGHLIGHT_CONTAINER_ROLES) return true
    // 2. Text, heading and image nodes are never containers.
    if (node.role == NodeRole.TEXT || node.role == NodeRole.HEADING || node.role == NodeRole.IMAGE)
        return false
    // 3. Other nodes count when clearly larger than the leaf.
    return node.bounds?.let { areaOf(it) >= leafArea * 1.3 } ?: false
}

/**
 * True when [node] is an interactive UI control suitable as a highlight target.
 * Used to detect early termination — see [nearestHighlightTarget].
 */
internal fun isHighlightControl(node: UiNode): Boolean =
    node.tappable || node.role in INTERACTIVE_CONTROL_ROLES

/**
 * While [node]'s area exceeds 80 % of the viewport, descend into its largest child that has
 * bounds and either subtree text or is tappable. Stops after 8 steps or when no child qualifies.
 */
internal fun shrinkToViewport(
    snapshot: UiSnapshot,
    node: UiNode,
): UiNode {
    val maxArea = snapshot.viewport.width.toDouble() * snapshot.viewport.height * MAX_HIGHLIGHT_VIEWPORT_FRAC
    var current = node
    var guard = 0
    // The guard caps the descent at 8 levels, even if the node is still oversized.
    while (guard++ < 8 && areaOf(current.bounds) > maxArea) {
        // Pick the largest child with text in its subtree or that is tappable.
        var best: UiNode? = null
        // Starting below zero lets a zero-area child still be chosen. The strict > keeps the first
        // child among equal areas.
        var bestArea = -1.0
        for (ci in current.childIndices) {
            val c = snapshot.nodes.getOrNull(ci) ?: continue
            if (c.bounds == null) continue
            val a = areaOf(c.bounds)
            if (c.subtreeText.isNotEmpty() || c.tappable) {
                if (a > bestArea) { best = c; bestArea = a }
            }
        }
        val next = best ?: break
        current = next
    }
    return current
}

/**
 * The node the highlight should outline for a matched [node]: first [node] is reduced with
 * [shrinkToViewport]; if that is a control it is returned. Otherwise the bounded ancestor chain
 * (up to [maxDepth], with the area cap) is walked:
 * 1. The first control ancestor ([isHighlightControl]) is returned at once.
 * 2. Else the first [LOGICAL_CONTAINER_ROLES] ancestor.
 * 3. Else the last [isHighlightContainer] ancestor.
 * If none qualifies, the reduced node is returned.
 */
internal fun nearestHighlightTarget(
    snapshot: UiSnapshot,
    node: UiNode,
    maxDepth: Int = 8,
): UiNode {
    val start = shrinkToViewport(snapshot, node)
    if (isHighlightControl(start)) return start
    // The leaf area is taken from the reduced node, so the 1.3× test is measured against the node
    // that would otherwise be outlined.
    val leafArea = areaOf(start.bounds)
    var logical: UiNode? = null
    var generic: UiNode? = null
    for (parent in boundedAncestors(snapshot, start, maxDepth, applyAreaCap = true)) {
        // Tier 1: control → stop immediately.
        if (isHighlightControl(parent)) return parent
        // Tier 2: logical container → note the first one, but keep walking in case a control
        // ancestor follows.
        if (parent.role in LOGICAL_CONTAINER_ROLES) {
            if (logical == null) logical = parent
            continue
        }
        // Tier 3: other container — the outermost one found is kept.
        if (isHighlightContainer(parent, leafArea)) {
            generic = parent
        }
    }
    // Priority is a logical container, then the outermost generic container, then the reduced
    // node.
    return logical ?: generic ?: start
}

/** The [nodes] element whose center is closest to [ref]'s center; the first one if [ref] has no bounds. */
internal fun nearestByCenter(nodes: List<UiNode>, ref: UiNode): UiNode {
    // nodes must be non-empty; nodes[0] throws otherwise.
    val b = ref.bounds ?: return nodes[0]
    val cx = (b.left + b.right) / 2.0
    val cy = (b.top + b.bottom) / 2.0
    var best = nodes[0]
    var bestD = Double.POSITIVE_INFINITY
    for (n in nodes) {
        val d = centerDistance(n, Pair(cx, cy))
        // The strict < keeps the earlier node when distances tie.
        if (d < bestD) {
            bestD = d
            best = n
        }
    }
    return best
}

/** The editable node nearest to [node] (other than [node] itself), or null if there is none. */
internal fun nearestEditable(snapshot: UiSnapshot, node: UiNode): UiNode? {
    val editables = snapshot.nodes.filter { it.editable && it.index != node.index }
    if (editables.isEmpty()) return null
    // A single candidate is returned without any proximity check.
    if (editables.size == 1) return editables[0]

    // Walk up from [node]'s parent (at most 8 ancestors, stopping after a scrollable one); the
    // editables inside the nearest ancestor's path subtree win, closest by center. Otherwise fall
    // back to the closest editable overall.
    var p = node.parentIndex
    var guard = 0
    while (p >= 0 && guard++ < 8) {
        val anc = snapshot.nodes.getOrNull(p) ?: break
        val ancPath = snapshot.paths[anc.stableId]
        if (ancPath != null) {
            val withinAnc = editables.filter {
                val s = snapshot.paths[it.stableId]
                // The trailing dot keeps ancestor "0.3" from matching "0.31" and excludes the
                // ancestor itself.
                s != null && s.startsWith("$ancPath.")
            }
            if (withinAnc.isNotEmpty()) return nearestByCenter(withinAnc, node)
        }
        // The scrollable ancestor's own subtree is searched before the walk stops.
        if (anc.scrollable) break
        p = anc.parentIndex
    }
    return nearestByCenter(editables, node)
}
