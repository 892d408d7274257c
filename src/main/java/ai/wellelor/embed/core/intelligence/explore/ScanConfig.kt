/*
 * Scan tuning defaults: attempt cap, timeout in milliseconds and scroll step sizes.
 */
package ai.wellelor.embed.core.intelligence.explore

data class ScanConfig(
    val maxAttempts: Int = 106,
    val scanTimeoutMs: Long = 6000L,
    val scrollStepFraction: Double = 0.8,
    val minStepPx: Int = 200,
    val defaultStepPx: Int = 300,
)
