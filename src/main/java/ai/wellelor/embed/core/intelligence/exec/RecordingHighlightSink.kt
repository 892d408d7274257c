/*
 * Records highlight requests without drawing anything: each show call appends its arguments to
 * shows in call order, and each hide call only increments a counter.
 */
package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.Viewport

class RecordingHighlightSink : HighlightSink {
    val shows = mutableListOf<Shown>()
    /**
     * Only hide changes this count.
     */
    var hides = 0
    private set

    class Shown(val bounds: Bounds, val viewport: Viewport, val durationMs: Long)

    override fun show(bounds: Bounds, viewport: Viewport, durationMs: Long) {
        shows.add(Shown(bounds, viewport, durationMs))
    }

    override fun hide(){
        hides++
    }
}
