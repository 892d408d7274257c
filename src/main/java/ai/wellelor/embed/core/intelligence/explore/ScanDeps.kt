/*
 * Collects a scan's collaborators. Capture may return null, the scroller is optional, and the
 * injectable now and sleep (sleep defaults to coroutine delay) let timing be replaced.
 */
package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.runtime.CancelSignal
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import kotlinx.coroutines.delay

class ScanDeps(
    val explorer: Explorer,
    val capture: suspend () -> UiSnapshot?,
    val scroller: Scroller?,
    val now: () -> Long,
    val signal: CancelSignal = CancelSignal.NONE,
    val sleep: suspend (Long) -> Unit = { delay(it) },
)
