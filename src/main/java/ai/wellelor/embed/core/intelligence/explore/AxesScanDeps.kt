package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.runtime.CancelSignal
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import kotlinx.coroutines.delay

/**
 * Collaborators an axes scan needs to perform its step-capture and sibling-swipe correction.
 *
 * @property explorer    The shared [Explorer].
 * @property capture     Returns a fresh [UiSnapshot] of the live tree.
 * @property scrollers   Discovered scroll containers.
 * @property now         Injected clock.
 * @property signal      Injected [CancelSignal] polled by the step-capture.
 * @property sleep       Injected suspend used to wait between steps; defaults to `delay(ms)`.
 */
class AxesScanDeps(
    val explorer: Explorer,
    val capture: suspend () -> UiSnapshot?,
    val scrollers: List<Scroller?>,
    val now: () -> Long,
    val signal: CancelSignal = CancelSignal.NONE,
    val sleep: suspend (Long) -> Unit = { ms -> delay(ms) },
)
