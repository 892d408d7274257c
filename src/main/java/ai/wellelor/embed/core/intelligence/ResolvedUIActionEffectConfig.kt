/*
 * Settings for a visual effect: an on switch, two millisecond durations, an intensity, two sizes
 * and a list of color strings.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedUIActionEffectConfig(
    val enabled: Boolean,
    val durationMs: Long,
    val fadeOutMs: Long,
    val intensity: Float,
    val blurRadiusDp: Int,
    val bandWidthDp: Int,
    val gradientColors: List<String>,
)
