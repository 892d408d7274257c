package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.Viewport
import kotlin.math.max
import kotlin.math.min

internal const val DEFAULT_EDGE_PADDING = 24.0

/**
 * Scroll delta (px; +down/+right) that brings [bounds] inside
 * `[padding, viewport extent - farPadding]` along [axis]. The far edge is
 * checked first. 0 when the bounds already fit or are unknown.
 */
public fun residualScroll(
    bounds: Bounds?,
    viewport: Viewport,
    axis: ScrollAxis,
    padding: Double = DEFAULT_EDGE_PADDING,
    farPadding: Double = padding,
): Double {
    val b = bounds ?: return 0.0
    return if (axis == ScrollAxis.VERTICAL) {
        val top = b.top; val bottom = b.bottom; val h = viewport.height
        // The far edge wins, so a node larger than the padded band ends with its far edge aligned
        // and its near edge past the padding. Example: height 800, padding 24, bottom 900 gives
        // +124, and top 10 gives -14.
        when {
            bottom > h - farPadding -> bottom - (h - farPadding)
            top < padding -> top - padding
            else -> 0.0
        }
    } else {
        val left = b.left; val right = b.right; val w = viewport.width
        when {
            right > w - farPadding -> right - (w - farPadding)
            left < padding -> left - padding
            else -> 0.0
        }
    }
}

/**
 * Height (px, ≥ 0) of the chrome pinned to the bottom of the viewport: the
 * highest top edge among visible, wide, short nodes that sit flush with the
 * viewport bottom inside its lower band (a keyboard, tab bar, bottom area).
 * 0 when nothing qualifies; capped at 30% of the viewport height.
 */
public fun bottomObstructionInset(snapshot: UiSnapshot): Double {
    val w = snapshot.viewport.width
    val h = snapshot.viewport.height
    if (h <= 0.0) return 0.0
    // For an 800px viewport: flush 48, band from 480, bars up to 176 tall, and the inset is capped
    // at 240.
    val flush = max(8.0, h * 0.06) // px from the viewport bottom = "pinned"
    val bandTop = h * 0.6           // only care about the bottom 40%
    val flushWidth = w * 0.5        // ...and only if it's at least half the width
    val tallBand = h * 0.22         // taller nodes are containers, not overlays
    // Starting at h makes the inset 0 when no node qualifies. Nodes starting below the viewport
    // never lower it.
    var highestTop = h.toDouble()
    for (n in snapshot.nodes) {
        if (!n.visible) continue
        val b = n.bounds ?: continue
        if (b.bottom < h - flush) continue           // not pinned to the bottom edge
        if (b.top < bandTop) continue                // starts above the bottom band
        if (b.right - b.left < flushWidth) continue  // a corner widget, not a chrome bar
        if (b.bottom - b.top > tallBand) continue    // too tall to be a bar
        if (b.top < highestTop) highestTop = b.top.toDouble()
    }
    val inset = h - highestTop
    return min(inset, h * 0.30)
}

/**
 * Scroll delta (px; +down/+right) that puts [bounds] at the [align] position
 * of the viewport along [axis]; [ScrollAlign.NEAREST] falls back to
 * [residualScroll]. 0 when the bounds are unknown.
 */
public fun alignmentDelta(
    bounds: Bounds?,
    viewport: Viewport,
    axis: ScrollAxis,
    align: ScrollAlign,
    padding: Double = DEFAULT_EDGE_PADDING,
    farPadding: Double = padding,
): Double = when (align) {
    ScrollAlign.NEAREST -> residualScroll(bounds, viewport, axis, padding, farPadding)
    else -> {
        val b = bounds ?: return 0.0
        val (near, far, extent) =
            if (axis == ScrollAxis.VERTICAL) Triple(b.top, b.bottom, viewport.height)
            else Triple(b.left, b.right, viewport.width)
        when (align) {
            ScrollAlign.START -> near - padding
            ScrollAlign.END -> far - (extent - farPadding)
            // Centres the node in the padded band. Example: extent 800, both paddings 24, node
            // 1000–1100 gives 1050 − 400 = 650.
            ScrollAlign.CENTER -> (near + far) / 2.0 - (padding + (extent - farPadding)) / 2.0
            // Unreachable because it is handled above. It is present because the when must be
            // exhaustive.
            ScrollAlign.NEAREST -> 0.0
        }
    }
}
