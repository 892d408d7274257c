/*
 * Immutable data holding four Ms-named timings and one orb size; copy() gives variants.
 */
package ai.wellelor.embed.core.intelligence.config

data class AwakeningEffect(
  val forwardMs: Double,
  val reverseMs: Double,
  val rimSpinMs: Double,
  val deferredExpandMs: Double,
  val orbSize: Double
)
