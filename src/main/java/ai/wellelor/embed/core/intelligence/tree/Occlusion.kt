package ai.wellelor.embed.core.intelligence.tree

/**
 * Minimum share of the viewport a modal surface must cover to count as
 * fullscreen and hide every node on a lower layer.
 */
const val K_FULLSCREEN_OVERLAY_FRACTION = 0.6

/**
 * Marks nodes as hidden when they sit below a fullscreen modal surface or
 * are geometrically contained in a blocking surface on a higher layer.
 */
fun pruneOccluded(
    nodes: List<UiNode>,
    surfaces: List<OverlaySurface>,
    viewport: Viewport,
): List<UiNode> {
    if (surfaces.isEmpty()) return nodes
    // Computing in Double keeps the area product from overflowing.
    val viewportArea = viewport.width.toDouble() * viewport.height
    if (viewportArea <= 0) return nodes
    val blocking = surfaces.filter { it.layer > 0 }
    if (blocking.isEmpty()) return nodes
    // Only a fullscreen modal hides all nodes on lower layers.
    val fullscreenModal = blocking
        .filter { it.modal && it.bounds?.let(::rectArea)?.div(viewportArea)
            .let { f -> f != null && f >= K_FULLSCREEN_OVERLAY_FRACTION } == true }
    // The highest fullscreen modal layer wins: with one on layer 2, nodes on layers 0 and 1 hide,
    // while layer 2 and up stay.
    val fullscreenModalLayer = fullscreenModal.maxOfOrNull { it.layer }

    return nodes.map { node ->
        val hiddenByFullscreen = fullscreenModalLayer != null && node.layer < fullscreenModalLayer
        // Only full containment under a strictly higher layer hides a node; partial overlap or
        // missing bounds keep it visible.
        val hiddenByGeometry = !hiddenByFullscreen && blocking.any { s ->
            val sb = s.bounds; val nb = node.bounds
            s.layer > node.layer && sb != null && nb != null && contains(sb, nb)
        }
        if (!hiddenByFullscreen && !hiddenByGeometry) node
        else node.copy(visible = false, visibleFraction = 0.0)
    }
}

/**
 * Inverted edges clamp to zero area, so such a surface never counts as fullscreen.
 */
private fun rectArea(b: Bounds): Double =
    maxOf(0f, b.right - b.left).toDouble() * maxOf(0f, b.bottom - b.top)

private fun contains(outer: Bounds, inner: Bounds): Boolean =
    inner.left >= outer.left && inner.top >= outer.top &&
        inner.right <= outer.right && inner.bottom <= outer.bottom
