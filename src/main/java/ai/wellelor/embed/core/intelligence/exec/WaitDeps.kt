package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.runtime.CancelSignal
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * Injectable snapshot capture, clock, sleep and cancel signal for [executeWait], so the executor
 * can be driven with a fake clock.
 */
class WaitDeps(
    /** `find(snapshot, target)` re-resolves the target on each polled snapshot. */
    val explorer: Explorer,
    /** Fresh snapshot per poll; a null snapshot counts as the target not being found. */
    val capture: suspend () -> UiSnapshot?,
    /** Suspends for the given number of ms. */
    val sleep: suspend (Long) -> Unit,
    /** Clock in ms; only the delta against the entry stamp is used. */
    val now: () -> Long,
    val pollIntervalMs: Long = DEFAULT_WAIT_POLL_MS,
    val timeoutMs: Long = DEFAULT_WAIT_TIMEOUT_MS,
    /** Checked before a fixed wait and before each poll of a condition wait. */
    val signal: CancelSignal = CancelSignal.NONE,
)
