/*
 * Draws an animated bar-style audio level indicator on a Compose Canvas. Ten bars share one
 * infinite transition, and each runs its own reversing height animation, offset by a per-bar
 * delay. On every frame the Canvas reads these values and draws each bar as a rounded vertical
 * line centred on the canvas height.
 */
package ai.wellelor.embed.android.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun AudioWaveform(
    modifier: Modifier = Modifier,
    barColor: Color = Color.White,
    isActive: Boolean = true,
) {
    // Both arrays are indexed per bar and must keep the same length, since barCount is taken from
    // the heights alone.
    val barMaxHeightsDp = intArrayOf(6, 10, 16, 22, 25, 22, 16, 10, 6, 4)
    val barPhaseOffsetMs = intArrayOf(0, 60, 120, 180, 240, 180, 120, 60, 0, 30)
    val barCount = barMaxHeightsDp.size

    val density = LocalDensity.current
    val barMaxHeightsPx = barMaxHeightsDp.map { with(density) { it.dp.toPx() } }
    val minHeightPx = with(density) { 2.dp.toPx() }

    val infiniteTransition = rememberInfiniteTransition(label = "waveform")

    // When isActive is false the target equals the 2 dp start value, so the bars rest flat instead
    // of disappearing.
    val barHeights = (0 until barCount).map { index ->
        infiniteTransition.animateFloat(
            initialValue = minHeightPx,
            targetValue = if (isActive) barMaxHeightsPx[index] else minHeightPx,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 600,
                    delayMillis = barPhaseOffsetMs[index],
                    easing = FastOutSlowInEasing,
                ),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "bar_$index",
        )
    }

    Canvas(
        modifier = modifier
            .fillMaxSize(),
    ) {
        val totalWidth = size.width
        // Each bar and each gap get the same width, so ten bars and nine gaps span the width
        // exactly: 190 px gives 10 px bars.
        val barWidth = totalWidth / (barCount * 2f - 1f)
        val gap = barWidth

        barHeights.forEachIndexed { index, heightAnim ->
            val height = heightAnim.value
            // A stroke extends half its width on each side of x, so x is the bar centre; with 10
            // px bars, bar 1 sits at 20 + 5 = 25 px.
            val x = index * (barWidth + gap) + barWidth / 2f

            val topY = (size.height - height) / 2f
            val bottomY = topY + height

            // The two outermost bars on each side (0, 1, 8, 9) are drawn at half opacity.
            val alpha = if (index in 2..7) 1f else 0.5f

            drawLine(
                color = barColor.copy(alpha = alpha),
                start = Offset(x, topY),
                end = Offset(x, bottomY),
                strokeWidth = barWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}
