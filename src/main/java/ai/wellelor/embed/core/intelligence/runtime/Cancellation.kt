package ai.wellelor.embed.core.intelligence.runtime

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.selects.select

/**
 * Race [block] against [signal]; on cancel throw
 * [MissionAbortException]. The work runs in [orphanScope], so it is not
 * cancelled when the caller stops waiting for it.
 */
suspend fun <T> raceCancel(
    signal: CancelSignal,
    orphanScope: CoroutineScope,
    block: suspend () -> T,
): T {
    // Bail out before launching so an already-cancelled run starts no work in the orphan scope.
    if (signal.isCancelled) throw MissionAbortException("cancelled")
    val work = orphanScope.async { block() }
    val aborted = CompletableDeferred<Unit>()
    val unsubscribe = signal.onCancel { aborted.complete(Unit) }
    return try {
        // Whichever completes first wins; on abort the wait ends by throwing while work keeps
        // running in orphanScope.
        select<T> {
            work.onAwait { it }
            aborted.onAwait { throw MissionAbortException("cancelled") }
        }
    } finally {
        // Detach on success, abort or failure alike, so finished races leave no listener on the
        // signal.
        unsubscribe()
    }
}

/**
 * Runs a blocking call on [dispatcher] (main by default). Checks [signal]
 * before the call and, when a [watch] is supplied, runs the call through it.
 */
suspend fun <T> onMainChecked(
    signal: CancelSignal,
    dispatcher: kotlinx.coroutines.CoroutineDispatcher = mainDispatcher,
    watch: NativeCallWatch? = null,
    block: () -> T,
): T = withContext(dispatcher) {
    // Checked after the dispatcher switch, so a cancel that arrives while waiting for the
    // dispatcher still skips block.
    signal.throwIfCancelled()
    if (watch == null) block() else watch.measure(block)
}

/**
 * The runner's own scope: absorbs a MissionAbortException so a
 * cooperatively cancelled call doesn't tear the scope down (SupervisorJob).
 * Any other failure is rethrown so real defects still crash loudly.
 */
fun runnerScope(
    dispatcher: kotlinx.coroutines.CoroutineDispatcher = mainDispatcher,
    onAbort: ((MissionAbortException) -> Unit)? = null,
): CoroutineScope {
    val handler = CoroutineExceptionHandler { _, error ->
        if (error is MissionAbortException) onAbort?.invoke(error) else throw error
    }
    return CoroutineScope(SupervisorJob() + dispatcher + handler)
}

/**
 * The orphanage: work submitted here OUTLIVES the run's cancellation (we
 * stopped *waiting* for it, we didn't *cancel* it). Parented under the
 * parent scope's Job, and supervised (one abort can't cancel sibling
 * in-flight work).
 */
fun orphanScopeOf(
    parent: CoroutineScope,
    dispatcher: kotlinx.coroutines.CoroutineDispatcher = mainDispatcher,
): CoroutineScope {
    // With no Job in parent this is a root supervisor, never cancelled along with the parent.
    val parentJob = parent.coroutineContext[kotlinx.coroutines.Job]
    return CoroutineScope(SupervisorJob(parentJob) + dispatcher)
}
