/*
 * Immutable data of nine Doubles: three Ms-named timings plus visibility, padding, stroke,
 * corner-radius and shimmer values.
 */
package ai.wellelor.embed.core.intelligence.config

data class HighlightEffect(
  val loopMs: Double,
  val breathMs: Double,
  val defaultDurationMs: Double,
  val minVisible: Double,
  val safePad: Double,
  val stroke: Double,
  val cornerRadius: Double,
  val shimmerWidth: Double,
  val shimmerHeight: Double
)
