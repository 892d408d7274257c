/*
 * Converts a highlight's DP-space bounds to pixels using the density fixed at construction, then
 * passes them to HighlightManager, which paints the overlay for durationMs. hide clears the
 * overlay through the same manager.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.NodeBounds
import ai.wellelor.embed.core.intelligence.exec.HighlightSink
import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.Viewport

/**
 * [HighlightSink] that paints the overlay via [HighlightManager],
 * converting the anchor's DP-space bounds to px.
 */
internal class AndroidHighlightSink(
    private val density: Float,
) : HighlightSink {

    override fun show(
        bounds: Bounds,
        viewport: Viewport,
        durationMs: Long,
    ) {
        // Each edge is scaled on its own by the same density, so the rectangle keeps its shape
        // when it moves into pixel space.
        val nodeBounds = NodeBounds(
            top = AndroidUnits.dpToPxInt(bounds.top, density),
            left = AndroidUnits.dpToPxInt(bounds.left, density),
            bottom = AndroidUnits.dpToPxInt(bounds.bottom, density),
            right = AndroidUnits.dpToPxInt(bounds.right, density),
        )
        HighlightManager.show(nodeBounds, durationMs = durationMs)
    }

    override fun hide() {
        HighlightManager.clear()
    }
}
