package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.explore.DEFAULT_NEAR_MISS_FLOOR

/**
 * Tunables for the mission-execution engine. Every value has a default, so
 * callers may override any subset.
 *
 * @property retriesPerStep Default retries for an action.
 * @property retryDelayMs Delay between action retries.
 * @property postExecuteSettleMs Floor settle after each step.
 * @property settleCeilingMs Hard cap on the post-action settle phase.
 * @property backExtraSettleMs Extra settle for BACK steps.
 * @property stepTimeoutMs Wall-clock cap for a single step.
 * @property missionTimeoutMs Wall-clock cap for the whole mission.
 * @property scanMaxAttempts Ceiling on `scroll + capture` iterations during a
 *   scope scan.
 * @property scanTimeoutMs Wall-clock cap for the whole scope scan,
 *   independent of [scanMaxAttempts].
 * @property nearMissFloor Minimum similarity for a near miss to be accepted.
 * @property nativeCallTimeoutMs Upper bound for a native call that does UI work.
 */
data class RunnerConfig(
    val retriesPerStep: Int = 2,
    val retryDelayMs: Long = 450L,
    val postExecuteSettleMs: Long = 200L,
    val settleCeilingMs: Long = 600L,
    val backExtraSettleMs: Long = 150L,
    val stepTimeoutMs: Long = 30_000L,
    val missionTimeoutMs: Long = 180_000L,
    val scanMaxAttempts: Int = 1_000,
    val scanTimeoutMs: Long = 25_000L,
    val nearMissFloor: Double = DEFAULT_NEAR_MISS_FLOOR,
    val nativeCallTimeoutMs: Long = 5_000L,
)
