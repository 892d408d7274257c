package ai.wellelor.embed.core.intelligence.capture

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Abstraction over "the UI has settled" callbacks, so [awaitUiSettle] is generic and testable.
 */
@EmbedInternalApi
interface IdleSignal {
    fun onNextIdle(callback: () -> Unit)
}

/**
 * Waits for the UI to settle. Guarantees at least [minMs] of wall-clock wait, then waits up to
 * [maxMs] total for [idle] to report the next idle point. Hard-capped at [maxMs] total.
 */
suspend fun awaitUiSettle(idle: IdleSignal, minMs: Long, maxMs: Long): Unit? {
    val idleFired = CompletableDeferred<Unit>()
    try {
        // Subscribed before the delay, so an idle point reached during minMs is still caught.
        idle.onNextIdle { idleFired.complete(Unit) }
    } catch (_: Throwable) {
        // Subscription failure is ignored; the timeout below still bounds the wait.
    }

    delay(minMs.coerceAtLeast(0L))

    val remainingMs = (maxMs - minMs).coerceAtLeast(0L)
    // Null means no idle arrived in the remaining window; minMs 100 and maxMs 500 leave 400 ms.
    return withTimeoutOrNull(remainingMs) { idleFired.await() }
}
