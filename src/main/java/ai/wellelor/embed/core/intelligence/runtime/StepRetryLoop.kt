package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The per-step retry loop for a declarative mission: runs one action inside its own
 * [CancelSignal] raced against a real wall-clock deadline, with bounded retries for transient
 * failures ([StepOutcome.Failed] results AND thrown errors) and a fixed delay between attempts.
 * A [StepOutcome.Failed] reported [StepOutcome.Failed.terminal] stops the retries immediately —
 * a deterministic failure no amount of re-dispatching fixes. A [MissionAbortException] raised
 * while the mission itself is cancelled is NOT swallowed here: the caller unwinds so its `finally`
 * can persist `cancelled`/`failed`. Any other [MissionAbortException] is recorded as a step timeout.
 */
internal class StepRetryLoop(
    private val config: RunnerConfig,
    /**
     * Scope handed to [raceCancel] for both the attempt itself and the pause between attempts.
     */
    private val orphanScope: CoroutineScope,
    /**
     * Dispatcher for the watchdog coroutine that cancels a wedged attempt after [RunnerConfig.stepTimeoutMs].
     */
    private val watchdogDispatcher: CoroutineDispatcher = Dispatchers.Default,
    /**
     * Pause between retry attempts. Defaults to [delay].
     */
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    /**
     * The native-call watchdog ([NativeCallWatch]) consulted on a deadline overrun so a hang inside a
     * tracked native call is reported as [FailureReason.NATIVE_CALL_TIMEOUT] rather than a bare
     * [FailureReason.STEP_TIMEOUT]. Null (default) keeps every timeout a plain [FailureReason.STEP_TIMEOUT].
     */
    private val nativeCallWatch: NativeCallWatch? = null,
) {
    suspend fun run(
        missionSignal: CancelSignal,
        attempt: suspend (attemptNumber: Int, attemptSignal: CancelSignal) -> StepOutcome,
    ): StepOutcome {
        // Returned unchanged only if the loop never runs, which happens when retriesPerStep is
        // negative.
        var last: StepOutcome = StepOutcome.Failed(FailureReason.NOT_ATTEMPTED)
        // The range is inclusive, so there are retriesPerStep + 1 attempts: retriesPerStep = 2
        // gives attempts 0, 1 and 2.
        for (attemptNumber in 0..config.retriesPerStep) {
            // Abort the whole mission if its scope was cancelled mid-step.
            if (missionSignal.isCancelled) throw MissionAbortException("cancelled")
            // A fresh attempt signal: cancelled by the watchdog timeout OR when mission cancels.
            val attemptSignal = Canceller()
            val unlinkAttempt = missionSignal.onCancel { attemptSignal.cancel() }
            // Watchdog: cancels the attempt once the step deadline has passed.
            val watchdog = CoroutineScope(watchdogDispatcher).launch {
                delay(config.stepTimeoutMs)
                attemptSignal.cancel()
            }
            try {
                last = raceCancel(attemptSignal, orphanScope) { attempt(attemptNumber, attemptSignal) }
            } catch (abort: MissionAbortException) {
                // raceCancel throws MissionAbortException both for the watchdog deadline and for a
                // mission cancel relayed through the link, so the mission signal is what tells the
                // two apart.
                if (missionSignal.isCancelled) throw abort // the mission was cancelled: unwind
                // Else it is treated as the per-step deadline. When the attempt was wedged inside a
                // tracked native call, the watchdog reports an overrun and the loop records
                // NATIVE_CALL_TIMEOUT instead of the bare STEP_TIMEOUT.
                val overrun = nativeCallWatch?.consumeOverrun()
                val reason = if (overrun != null) FailureReason.NATIVE_CALL_TIMEOUT else FailureReason.STEP_TIMEOUT
                last = StepOutcome.Failed(reason)
                EmbedLogger.warn(
                    "Mission",
                    "attempt ${attemptNumber + 1}/${config.retriesPerStep + 1} hit the step deadline " +
                        "(${config.stepTimeoutMs}ms) → $reason",
                )
            } catch (t: Throwable) {
                // An executor that throws is not a mission abort — record it as a failed step and let
                // the retry path run, rather than crash the run.
                currentCoroutineContext().ensureActive()
                // ensureActive comes first so a cancelled caller unwinds with its own
                // cancellation. Any other CancellationException from the attempt is also rethrown
                // rather than counted as a failed attempt.
                if (t is CancellationException) throw t
                EmbedLogger.error(
                    "Mission",
                    "attempt ${attemptNumber + 1}/${config.retriesPerStep + 1} threw — recorded as executor_failed",
                    t,
                )
                last = StepOutcome.Failed(FailureReason.EXECUTOR_FAILED)
            } finally {
                // Stop the timeout watchdog for this attempt and drop the mission-cancel link so
                // listeners don't accumulate.
                watchdog.cancel()
                unlinkAttempt()
            }
            if (last.success) return last
            // A terminal failure is deterministic, so retrying cannot fix it. Stop here instead of
            // burning [RunnerConfig.retriesPerStep] identical attempts.
            val failed = last as? StepOutcome.Failed
            // An outcome that is neither a success nor a Failed has no terminal flag, so it is
            // retried and logged with reason "unknown".
            if (failed?.terminal == true) {
                EmbedLogger.warn(
                    "Mission",
                    "attempt ${attemptNumber + 1}/${config.retriesPerStep + 1} " +
                        "failed reason=${failed.reason} — TERMINAL, skipping remaining retries",
                )
                return last
            }
            // The final attempt gets no pause because no attempt follows it.
            if (attemptNumber < config.retriesPerStep) {
                EmbedLogger.warn(
                    "Mission",
                    "attempt ${attemptNumber + 1}/${config.retriesPerStep + 1} " +
                        "failed reason=${failed?.reason ?: "unknown"} — retrying in ${config.retryDelayMs}ms",
                )
                // The pause races the mission signal, not an attempt signal, so cancelling the
                // mission mid-pause throws MissionAbortException out of run.
                raceCancel(missionSignal, orphanScope) { sleep(config.retryDelayMs) }
            } else {
                EmbedLogger.warn(
                    "Mission",
                    "step exhausted all ${config.retriesPerStep + 1} attempt(s) — " +
                        "final reason=${failed?.reason ?: "unknown"}",
                )
            }
        }
        // Reached only when the final attempt failed without being terminal.
        return last // retries exhausted on a retryable failure
    }
}
