@file:JvmName("AwakeningControllerKt")

package ai.wellelor.embed.core.intelligence.ui

/**
 * Fraction of the forward duration at which [AwakeningEvent.Landed] fires
 * (`t = durationMs * 0.95`).
 */
internal const val AWAKENING_LANDED_FRACTION: Double = 0.95
