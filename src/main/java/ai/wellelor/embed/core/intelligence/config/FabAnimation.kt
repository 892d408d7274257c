/*
 * Immutable data holding breathing timing and scale, plus expand and input-section timings.
 */
package ai.wellelor.embed.core.intelligence.config

data class FabAnimation(
  val breathingMs: Double,
  val breathingScale: Double,
  val expandMs: Double,
  val inputSectionMs: Double
)
