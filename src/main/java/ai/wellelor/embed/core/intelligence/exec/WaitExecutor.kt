package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.protocol.FindTarget

/**
 * Upper bound for a fixed `wait_duration`; larger requested durations are clamped to it before
 * sleeping.
 */
const val MAX_FIXED_WAIT_MS = 20_000L

/** Default poll interval and timeout for the condition waits. */
const val DEFAULT_WAIT_POLL_MS = 150L
const val DEFAULT_WAIT_TIMEOUT_MS = 5_000L

/**
 * Executes a `wait`.
 *
 *  - [ExecStrategy.WAIT_DURATION] — when no target is given, a fixed pause of `durationMs`
 *    (missing or negative means zero, capped at [MAX_FIXED_WAIT_MS]).
 *  - [ExecStrategy.WAIT_UNTIL_APPEARS] / [ExecStrategy.WAIT_UNTIL_DISAPPEARS] — poll snapshots
 *    until the target's presence matches the expectation, or fail with [ExecError.WAIT_TIMEOUT]
 *    once [WaitDeps.timeoutMs] has elapsed.
 *
 * Both modes fail with [ExecError.CANCELLED] when [WaitDeps.signal] is cancelled.
 */
@Suppress("LongMethod")
suspend fun executeWait(
    deps: WaitDeps,
    params: WaitParams,
): ExecutorResult {
    val t0 = deps.now()

    // When both targets are set, untilAppears wins and untilDisappears is ignored.
    val target: FindTarget? = params.untilAppears ?: params.untilDisappears
    if (target == null) {
        // Fixed mode: check for cancellation before suspending.
        if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED, ExecStrategy.WAIT_DURATION)
        // Null or -5 gives 0; 30_000 is clamped to 20_000.
        val ms = minOf(MAX_FIXED_WAIT_MS, maxOf(0L, params.durationMs ?: 0L))
        deps.sleep(ms)
        return ExecutorResult.ok(ExecStrategy.WAIT_DURATION, ms.toString())
    }

    val appears = params.untilAppears != null
    val strategy = if (appears) ExecStrategy.WAIT_UNTIL_APPEARS else ExecStrategy.WAIT_UNTIL_DISAPPEARS
    // Elapsed time is checked before each poll, so a timeoutMs of zero or less fails without
    // capturing.
    while (deps.now() - t0 < deps.timeoutMs) {
        if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED, strategy)
        val snap = deps.capture()
        val found = snap != null && deps.explorer.find(snap, target) != null
        // One comparison serves both modes: appears needs found, disappears needs not found.
        if (found == appears) {
            return ExecutorResult.ok(strategy)
        }
        // Sleeping after the check lets a first matching poll return at once.
        deps.sleep(deps.pollIntervalMs)
    }
    return ExecutorResult.fail(ExecError.WAIT_TIMEOUT, strategy)
}
