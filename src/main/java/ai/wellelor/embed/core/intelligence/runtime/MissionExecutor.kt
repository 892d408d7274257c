/*
 * Runs a mission's steps in order and reports progress only through the emit callback: STARTED,
 * then STEP_STARTED and STEP_COMPLETED for each step, ending in SUCCEEDED, FAILED or CANCELLED.
 * Each step goes through StepRetryLoop, which receives the mission's cancel signal and passes a
 * per-attempt signal on to runStep. Cancellation and the mission timeout are checked only between
 * steps, so these checks never interrupt a step that is already running. A MissionAbortException
 * escaping the retry loop is what ends a step early. The clock comes from the injected now
 * function, and afterStep runs after every step that returns an outcome.
 */
package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.protocol.MissionMessage
import ai.wellelor.embed.core.intelligence.protocol.MissionStatus
import ai.wellelor.embed.core.intelligence.protocol.MissionStep
import ai.wellelor.embed.core.intelligence.protocol.MissionWire
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

internal class MissionExecutor(
    private val config: RunnerConfig,
    private val retryLoop: StepRetryLoop,
    private val runStep: suspend (
        mission: MissionMessage,
        index: Int,
        step: MissionStep,
        emit: (JsonObject) -> Unit,
        cancel: CancelSignal,
    ) -> StepOutcome,
    private val now: () -> Long,
    private val afterStep: (() -> Unit)? = null,
) {
    /**
     * An empty step list goes straight from STARTED to SUCCEEDED. stepIndex on the wire is
     * zero-based, while log lines show index + 1.
     */
    suspend fun execute(mission: MissionMessage, emit: (JsonObject) -> Unit, signal: CancelSignal) {
        val missionStart = now()
        EmbedLogger.info(
            "Mission",
            "id=${mission.missionId} EXECUTING — ${mission.steps.size} step(s), " +
                "missionTimeoutMs=${config.missionTimeoutMs}",
        )
        emit(MissionWire.status(mission.missionId, MissionStatus.STARTED, goal = mission.goal))
        try {
            mission.steps.forEachIndexed { index, step ->
                if (signal.isCancelled) {
                    EmbedLogger.info(
                        "Mission",
                        "id=${mission.missionId} CANCELLED at step boundary ${index + 1}/${mission.steps.size} after ${now() - missionStart}ms",
                    )
                    emit(MissionWire.status(mission.missionId, MissionStatus.CANCELLED, stepIndex = index))
                    return
                }
                // The comparison is strict. With missionTimeoutMs 30000, a step reached at exactly
                // 30000 ms elapsed still runs. At 30001 ms the mission ends as FAILED with
                // MISSION_TIMEOUT and the index of the step that never started.
                if (now() - missionStart > config.missionTimeoutMs) {
                    EmbedLogger.warn(
                        "Mission",
                        "id=${mission.missionId} MISSION TIMEOUT after ${now() - missionStart}ms at step ${index + 1}/${mission.steps.size}",
                    )
                    emit(
                        MissionWire.status(
                            mission.missionId, MissionStatus.FAILED,
                            stepIndex = index, failureReason = FailureReason.MISSION_TIMEOUT.wire,
                        ),
                    )
                    return
                }
                EmbedLogger.info(
                    "Mission",
                    "id=${mission.missionId} step ${index + 1}/${mission.steps.size} action='${step.action}' starting",
                )
                emit(MissionWire.status(mission.missionId, MissionStatus.STEP_STARTED, stepIndex = index))
                val stepStart = now()
                val outcome = try {
                    // The block ignores the first argument the retry loop passes. Each attempt
                    // receives attemptSignal rather than the mission-wide signal.
                    retryLoop.run(signal) { _, attemptSignal ->
                        runStep(mission, index, step, emit, attemptSignal)
                    }
                } catch (_: MissionAbortException) {
                    EmbedLogger.info(
                        "Mission",
                        "id=${mission.missionId} CANCELLED mid-step ${index + 1} (preempt/backend cancel) after ${now() - stepStart}ms",
                    )
                    emit(MissionWire.status(mission.missionId, MissionStatus.CANCELLED, stepIndex = index))
                    return
                }
                // Failures of the post-step hook are ignored.
                runCatching { afterStep?.invoke() }
                // afterStep has already run at this point, so it also fires after failed steps.
                // Any unsuccessful outcome ends the whole mission, and later steps never start.
                if (!outcome.success) {
                    // Only StepOutcome.Failed carries a reason. Any other unsuccessful outcome is
                    // logged as unknown and emitted with a null failureReason.
                    val reason = (outcome as? StepOutcome.Failed)?.reason
                    EmbedLogger.warn(
                        "Mission",
                        "id=${mission.missionId} step ${index + 1}/${mission.steps.size} FAILED reason=${reason ?: "unknown"} after ${now() - stepStart}ms — mission failed",
                    )
                    emit(
                        MissionWire.status(
                            mission.missionId, MissionStatus.FAILED,
                            stepIndex = index, failureReason = reason?.wire,
                        ),
                    )
                    return
                }
                EmbedLogger.info(
                    "Mission",
                    "id=${mission.missionId} step ${index + 1}/${mission.steps.size} completed in ${now() - stepStart}ms",
                )
                emit(MissionWire.status(mission.missionId, MissionStatus.STEP_COMPLETED, stepIndex = index))
            }
            EmbedLogger.info(
                "Mission",
                "id=${mission.missionId} SUCCEEDED — ${mission.steps.size} step(s) in ${now() - missionStart}ms",
            )
            emit(MissionWire.status(mission.missionId, MissionStatus.SUCCEEDED))
        } catch (ce: CancellationException) {
            // Rethrown so that the caller's coroutine cancellation propagates instead of being
            // reported as a failure. No terminal status is emitted on this path.
            throw ce
        } catch (t: Throwable) {
            EmbedLogger.error(
                "Mission",
                "id=${mission.missionId} FAILED on unexpected exception after ${now() - missionStart}ms",
                t,
            )
            // Any other throwable that escapes the loop becomes a FAILED status with failureReason
            // "exception" and no stepIndex.
            emit(MissionWire.status(mission.missionId, MissionStatus.FAILED, failureReason = "exception"))
        }
    }
}
