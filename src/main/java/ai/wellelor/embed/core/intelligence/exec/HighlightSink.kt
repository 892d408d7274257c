package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.Viewport

@EmbedInternalApi
interface HighlightSink {
    /**
     * executeHighlight always passes bounds and viewport taken from the same snapshot.
     */
    fun show(bounds: Bounds, viewport: Viewport, durationMs: Long)

    fun hide()
}
