/*
 * Draws the forward awakening run that AwakeningController times: a scrim over the screen and an
 * orb in the awakening gradient that leaves the FAB's centre, rests at the screen centre in a burst
 * of rings with trailing echoes, then settles back where the FAB was, as the card opens there.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.ui.theme.parseColor
import ai.wellelor.embed.core.intelligence.ui.AWAKENING_ECHO_COUNT
import ai.wellelor.embed.core.intelligence.ui.AwakeningAnchors
import ai.wellelor.embed.core.intelligence.ui.AwakeningController
import ai.wellelor.embed.core.intelligence.ui.AwakeningCurves
import ai.wellelor.embed.core.intelligence.ui.AwakeningDirection
import ai.wellelor.embed.core.intelligence.ui.awakeningBurstRing
import ai.wellelor.embed.core.intelligence.ui.awakeningEchoAt
import ai.wellelor.embed.core.intelligence.ui.awakeningForwardMs
import ai.wellelor.embed.core.intelligence.ui.awakeningGradientHex
import ai.wellelor.embed.core.intelligence.ui.awakeningOrbPosition
import ai.wellelor.embed.core.intelligence.ui.awakeningOrbSizeDp
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Rings in the landing burst; each starts 0.15 of the burst later than the one before. */
private const val AWAKENING_BURST_RINGS = 3

/**
 * The awakening over the whole widget area while a forward run of [awakening] is in flight.
 * [launchAnchor] is the FAB centre in root pixels that the tap recorded.
 */
@Composable
internal fun AwakeningOverlay(awakening: AwakeningController, launchAnchor: Offset?) {
    val state by awakening.state.collectAsState()
    if (!state.inFlight || state.direction != AwakeningDirection.FORWARD || launchAnchor == null) return

    // One progress per run, 0 → 1 over the same duration the controller times its events by.
    val progress = remember(state.requestId) { Animatable(0f) }
    LaunchedEffect(state.requestId) {
        progress.animateTo(1f, tween(awakeningForwardMs().toInt(), easing = LinearEasing))
    }
    val colors = remember { awakeningGradientHex().mapNotNull { it.parseColor() }.ifEmpty { listOf(Color.White) } }
    val orbPx = with(LocalDensity.current) { awakeningOrbSizeDp().dp.toPx() }

    Canvas(Modifier.fillMaxSize()) {
        val t = progress.value
        val anchors = AwakeningAnchors(
            fromX = launchAnchor.x, fromY = launchAnchor.y,
            toX = launchAnchor.x, toY = launchAnchor.y,
            centerX = size.width / 2f, centerY = size.height / 2f,
        )
        fun gradientAt(center: Offset) =
            if (colors.size > 1) Brush.sweepGradient(colors, center) else SolidColor(colors.first())

        drawRect(Color.Black.copy(alpha = AwakeningCurves.scrim(t)))

        val center = Offset(anchors.centerX, anchors.centerY)
        for (ring in 0 until AWAKENING_BURST_RINGS) {
            val (radius, alpha, stroke) =
                awakeningBurstRing(t, ring, orbPx, size.maxDimension) ?: continue
            drawCircle(gradientAt(center), radius, center, alpha, Stroke(stroke))
        }
        for (echo in 1..AWAKENING_ECHO_COUNT) {
            val (x, y, alpha) = awakeningEchoAt(anchors, t, echo) ?: continue
            drawCircle(gradientAt(Offset(x, y)), orbPx / 2f, Offset(x, y), alpha)
        }
        val (x, y) = awakeningOrbPosition(anchors, t)
        drawCircle(
            gradientAt(Offset(x, y)),
            orbPx / 2f * AwakeningCurves.scale(t),
            Offset(x, y),
            AwakeningCurves.opacity(t),
        )
    }
}
