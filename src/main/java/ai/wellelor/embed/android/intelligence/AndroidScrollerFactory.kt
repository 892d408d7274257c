/*
 * Picks a Scroller for the explorer from Compose semantics nodes, real Views, or accessibility
 * actions, trying each source in turn until one is non-null. Both entry points refuse pagers,
 * Compose hosts and horizontal regions inside a pager. View candidates come from a recursive walk
 * that records each one's clipped on-screen area. On the horizontal axis only strips at most half
 * the root's height qualify, so a page-tall View or node is never treated as a carousel.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.Scroller
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * Builds the right [Scroller] for a region the explorer wants to advance.
 * Resolution order:
 *  1. A [ComposeScroller] over the given SemanticsNode when it can scroll on the axis.
 *  2. Without a node, a [ComposeScroller] over the host's own scroll container
 *     (from the node tree).
 *  3. A [ViewScroller] over the largest visible scrollable View under the host content
 *     root (pagers and Compose hosts excluded).
 *  4. As a last resort, with a node, an [A11yActionScroller] on the first Compose root
 *     when it exposes an accessibility node provider.
 */
public object AndroidScrollerFactory {

    /** Build a scroller over the explorer-registered [node], else the page container, else a View. */
    public fun scrollerFor(
        hostView: View, node: SemanticsNode?, axis: ScrollAxis, density: Float,
    ): Scroller? {
        // A node qualifies only with ScrollBy and a finite positive max on the requested axis; for
        // example, a vertical range max of 1200 passes, but a max of Infinity or 0 falls through
        // to the View path.
        if (node != null && node.config.getOrNull(SemanticsActions.ScrollBy) != null) {
            val range = if (axis == ScrollAxis.VERTICAL) node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
                        else node.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
            val max = range?.maxValue()
            if (max != null && max.isFinite() && max > 0f) return ComposeScroller(node, axis, density)
        }
        // No node: resolve the host's main scroll container from the node tree.
        if (node == null) {
            // This path runs only without a node, so a given node that failed the check above
            // never triggers a semantics-tree search.
            pageScrollContainer(hostView, axis)?.let { return ComposeScroller(it, axis, density) }
        }
        // Otherwise the largest visible scrollable View under the host content root.
        val root = ComposeSemanticsAccess.hostContentRootOf(hostView)
        findScrollableView(root, axis)?.let { return ViewScroller(it, axis, density) }
        // Last resort: drive the node through accessibility actions on the first Compose root.
        if (node != null) {
            // When no Compose root exists, the content root is asked for a provider instead.
            val composeRoot = ComposeSemanticsAccess.allComposeRoots(hostView).firstOrNull() ?: root
            val provider = composeRoot.getAccessibilityNodeProvider()
            if (provider != null) return A11yActionScroller(composeRoot, node.id, axis)
        }
        return null
    }

    /**
     * Build a [ViewScroller] that drives exactly [view], after checking that it is not a
     * pager or Compose host, is shown, on screen and can still scroll on [axis].
     */
    public fun scrollerForExactView(
        view: View, axis: ScrollAxis, density: Float,
    ): Scroller? {
        // RULE: pager containers and Compose hosts are never driven directly.
        if (isPager(view) || isComposeHost(view)) return null
        // Also reject horizontal-axis regions INSIDE any pager.
        if (axis == ScrollAxis.HORIZONTAL && hasPagerAncestor(view)) return null
        // Sanity: must be shown + on-screen + still able to scroll on this axis.
        if (!view.isShown) return null
        // getGlobalVisibleRect returns false when no part of the View is visible on screen; the
        // filled Rect is discarded.
        if (!view.getGlobalVisibleRect(Rect())) return null
        val canScroll = if (axis == ScrollAxis.VERTICAL)
            (view.canScrollVertically(1) || view.canScrollVertically(-1))
        else (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1))
        if (!canScroll) return null
        return ViewScroller(view, axis, density)
    }

    /** Walk target→root; true if any ancestor is a pager container. */
    private fun hasPagerAncestor(view: View): Boolean {
        var parent: android.view.ViewParent? = view.parent
        var depth = 0
        // The loop walks at most 64 ancestors and stops at the first parent that is not a View.
        while (parent is View && depth++ < 64) {
            if (isPager(parent)) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * The main page scroll container from the full registered semantics tree: the
     * largest scrollable on [axis] by area. Used when no node was given.
     */
    private fun pageScrollContainer(hostView: View, axis: ScrollAxis): SemanticsNode? {
        var best: SemanticsNode? = null
        // Starting below zero lets a zero-area node win when it is the only candidate.
        var bestArea = -1f
        for (root in ComposeSemanticsAccess.allComposeRoots(hostView)) {
            val owner = ComposeSemanticsAccess.semanticsOwnerOf(root) ?: continue
            val rootH = root.height
            // On the horizontal axis only short strips (carousels) qualify, never a page-tall container.
            val maxStripHeight = rootH * 0.5f
            for (n in ComposeSemanticsAccess.allNodes(owner)) {
                if (n.config.getOrNull(SemanticsActions.ScrollBy) == null) continue
                val range = if (axis == ScrollAxis.VERTICAL)
                    n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
                else n.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
                val max = range?.maxValue() ?: continue
                if (!max.isFinite() || max <= 0f) continue
                val b = n.boundsInRoot
                if (axis == ScrollAxis.HORIZONTAL && rootH > 0 && b.height > maxStripHeight) continue
                val area = b.width * b.height
                // Strict greater-than keeps the first node found among equal areas, in
                // allComposeRoots order.
                if (area > bestArea) { bestArea = area; best = n }
            }
        }
        return best
    }

    /** The best scrollable View under [root] for [axis] (largest visible), else null. */
    private fun findScrollableView(root: View, axis: ScrollAxis): View? {
        val out = ArrayList<Pair<View, Long>>()
        collectScrollableViews(root, axis, 0, out)
        if (out.isEmpty()) return null
        val candidates =
            if (axis == ScrollAxis.HORIZONTAL) {
                // Only a SHORT HORIZONTAL scrollable is a carousel—never a page-tall View.
                val maxStripHeight = root.height * 0.5f
                // Unlike pageScrollContainer, an unmeasured root rejects every horizontal
                // candidate here, because no height limit can be computed.
                if (root.height <= 0) return null
                out.filter { it.first.height <= maxStripHeight }
            } else out
        // Ties keep the earliest entry, which, given the collection order, favours later children
        // and descendants over their parents.
        return candidates.maxByOrNull { it.second }?.first
    }

    // Collects visible scrollable Views with their on-screen area, children visited last-to-first.
    private fun collectScrollableViews(
        view: View, axis: ScrollAxis, depth: Int, out: MutableList<Pair<View, Long>>,
    ) {
        if (depth > 64) return
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                collectScrollableViews(view.getChildAt(i), axis, depth + 1, out)
            }
        }
        val scrollable = if (axis == ScrollAxis.VERTICAL)
            (view.canScrollVertically(1) || view.canScrollVertically(-1))
        else (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1))
        if (!scrollable) return
        // RULE: Compose hosts and pager containers are never scrollable regions.
        if (isComposeHost(view) || isPager(view)) return
        // RULE: horizontal regions INSIDE a pager are excluded. Vertical
        // regions inside a pager slide are fine.
        if (axis == ScrollAxis.HORIZONTAL && hasPagerAncestor(view)) return
        // Candidate must be ATTACHED, VISIBLE and CLIPPED ON-SCREEN, so hidden or
        // off-screen Views are never picked.
        if (!view.isShown) return
        val globalRect = Rect()
        if (!view.getGlobalVisibleRect(globalRect)) return
        // Multiplying as Long keeps the width-times-height area from overflowing Int.
        out += view to (globalRect.width().toLong() * globalRect.height().toLong())
    }

    /** True for the Compose host view (`AndroidComposeView`). */
    private fun isComposeHost(view: View): Boolean =
        view.javaClass.name.startsWith("androidx.compose.ui.platform.AndroidComposeView")

    /** Walk the runtime class hierarchy looking for `ViewPager` or `ViewPager2`. */
    private fun isPager(view: View): Boolean {
        // Walking superclasses also catches app subclasses of either pager, and string comparison
        // needs neither pager library at runtime.
        var c: Class<*>? = view.javaClass
        while (c != null) {
            when (c.name) {
                "androidx.viewpager2.widget.ViewPager2",
                "androidx.viewpager.widget.ViewPager" -> return true
            }
            c = c.superclass
        }
        return false
    }
}
