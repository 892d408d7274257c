package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.FindResult
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.runtime.MissionAbortException
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import java.util.concurrent.CancellationException

/**
 * runCatching also catches these, so rethrowing keeps a cancellation or mission abort from being
 * treated as a rung that merely declined.
 */
private fun Throwable.rethrowIfControlFlow() {
    if (this is CancellationException || this is MissionAbortException) throw this
}

/**
 * Execute a back command as a ladder of rungs, stopping at the first one that handles it:
 *
 * 1. **Tab restore** — [BackDeps.restoreTab]; handled only when it reports [TabRestoreOutcome.Restored].
 * 2. **Host `onBack`** — [BackDeps.onBack]; true means the host consumed the back.
 * 3. **Nav pop** — [BackDeps.navGoBack].
 * 4. **System back** — [BackDeps.systemBack].
 *
 * Cancellation is polled before each rung. A rung that is absent, declines or throws (other than a
 * cancellation or mission abort, which propagate) passes on to the next one; when no rung handles the
 * back the result is failure with [ExecError.ALL_RUNGS_EXHAUSTED].
 */
internal suspend fun executeBack(deps: BackDeps): ExecutorResult {
    suspend fun tryTab(restore: (suspend () -> TabRestoreOutcome)?): ExecutorResult? {
        // Cancellation ends the ladder with a failure result rather than an exception.
        if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
        val outcome = restore?.let { invocation ->
            runCatching { invocation() }.getOrElse { error ->
                error.rethrowIfControlFlow()
                null
            }
        }
        // NotApplicable, NoPreviousTab and Failed all fall through to the host onBack rung.
        if (outcome is TabRestoreOutcome.Restored) {
            return ExecutorResult.ok(ExecStrategy.TAB_RESTORE, outcome.tabStableId)
        }
        return null
    }
    tryTab(deps.restoreTab)?.let { return it }

    suspend fun tryCallback(strategy: ExecStrategy, attempt: suspend () -> Boolean): ExecutorResult? {
        if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
        val handled = runCatching { attempt() }.getOrElse { error ->
            error.rethrowIfControlFlow()
            false
        }
        return if (handled) ExecutorResult.ok(strategy) else null
    }

    // An absent callback counts as declined, so the next rung runs.
    tryCallback(ExecStrategy.HOST_ON_BACK) { deps.onBack?.invoke() ?: false }?.let { return it }
    tryCallback(ExecStrategy.NAV_POP) { deps.navGoBack?.invoke() ?: false }?.let { return it }
    tryCallback(ExecStrategy.SYSTEM_BACK) { deps.systemBack?.invoke() ?: false }?.let { return it }

    return ExecutorResult.fail(ExecError.ALL_RUNGS_EXHAUSTED)
}

/**
 * Restore the previously selected tab when the navigation stack can no longer pop: the previous tab
 * from [TabRestoreDeps.navStack] is located in a fresh capture and tapped; on success it is popped
 * from the stack.
 */
internal suspend fun restorePreviousTab(deps: TabRestoreDeps): TabRestoreOutcome {
    if (deps.signal.isCancelled) return TabRestoreOutcome.Failed(ExecError.CANCELLED)
    val probe = deps.probe ?: return TabRestoreOutcome.NotApplicable("no_nav_stack_probe")
    // While the stack can still pop, the nav-pop rung handles back instead.
    if (probe.canPop()) return TabRestoreOutcome.NotApplicable("stack_can_still_pop")
    val previous = deps.navStack.previous() ?: return TabRestoreOutcome.NoPreviousTab

    // A failed capture is reported the same way as a tab that cannot be found.
    val snapshot: UiSnapshot = deps.capture() ?: return TabRestoreOutcome.Failed(ExecError.TARGET_NOT_FOUND)
    val found: FindResult = deps.explorer.find(snapshot, FindTarget(previous))
        ?: return TabRestoreOutcome.Failed(ExecError.TARGET_NOT_FOUND)
    // Polled again after capture and search, so no tap is dispatched once the mission is
    // cancelled.
    if (deps.signal.isCancelled) return TabRestoreOutcome.Failed(ExecError.CANCELLED)

    val result = deps.tap(
        ExecContext(
            snapshot,
            found.node,
            deps.dispatcher,
            deps.generation(),
            deps.gestureInjector,
            deps.signal,
        ),
    )
    // A failed tap that carries no error is reported as ALL_RUNGS_EXHAUSTED.
    if (!result.success) return TabRestoreOutcome.Failed(result.error ?: ExecError.ALL_RUNGS_EXHAUSTED)
    // The stack is popped only after a successful tap, and every failure path leaves it unchanged.
    deps.navStack.popCurrent()
    return TabRestoreOutcome.Restored(previous)
}
