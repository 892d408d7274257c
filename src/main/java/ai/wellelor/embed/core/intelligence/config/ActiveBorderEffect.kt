/*
 * Holds the tuning values for the active-border effect: two depths, an alpha, and several
 * durations whose names end in Ms.
 */
package ai.wellelor.embed.core.intelligence.config

public data class ActiveBorderEffect(
    val baseDepth: Double,
    val bloomDepth: Double,
    val fadeInMs: Double,
    val fadeOutMs: Double,
    val postHoldMs: Double,
    val watchdogMs: Double,
    val pulseHalfMs: Double,
    val solidAlpha: Double,
)
