package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.explore.Scroller
import ai.wellelor.embed.core.intelligence.runtime.CancelSignal
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/** Injectable collaborators for the scroll executor. */
class ScrollDeps(
    val explorer: Explorer,
    val capture: suspend () -> UiSnapshot?,
    /** The container scroller, or null if absent on this screen. */
    val scroller: Scroller?,
    /** The outer scroller for cross-view scrolling, or null if there is none. */
    val crossScroller: Scroller? = null,
    val now: () -> Long = { 0L },
    val signal: CancelSignal = CancelSignal.NONE,
    /** An already captured snapshot to start from, or null to capture live. */
    val seedSnapshot: UiSnapshot? = null,
    val sleep: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
)
