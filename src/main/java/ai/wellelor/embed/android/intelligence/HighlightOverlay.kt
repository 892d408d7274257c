/*
 * Draws an animated highlight frame over the whole screen around the bounds published in
 * HighlightManager.state. HighlightOverlay collects that state and, for each new highlight value,
 * restarts two animations: an optional converge from the canvas edges to the padded bounds, and a
 * fade-out that ends by clearing the manager. A full-size canvas then moves its origin to the
 * current rectangle and draws a gradient frame of edges and corner arcs, plus a rotating white
 * shimmer streak, both scaled by the fade alpha. Geometry, palette and timings come from helper
 * functions in the core ui package, and palette entries are hex strings parsed here.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.uiActionConfig
import ai.wellelor.embed.core.intelligence.ui.highlightBreathMs
import ai.wellelor.embed.core.intelligence.ui.highlightCornerRadius
import ai.wellelor.embed.core.intelligence.ui.highlightCorners
import ai.wellelor.embed.core.intelligence.ui.highlightEdges
import ai.wellelor.embed.core.intelligence.ui.highlightLoopMs
import ai.wellelor.embed.core.intelligence.ui.highlightPalette
import ai.wellelor.embed.core.intelligence.ui.highlightShimmerHeight
import ai.wellelor.embed.core.intelligence.ui.highlightShimmerWidth
import ai.wellelor.embed.core.intelligence.ui.highlightStroke
import ai.wellelor.embed.core.intelligence.ui.shimmerCenter
import ai.wellelor.embed.core.intelligence.ui.shimmerRotationDeg
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private const val PHASE_ENTRY = 0
private const val PHASE_HOLD = 1
private const val PHASE_EXIT = 2

/**
 * Drives the converge entry; BREATH_EASING shapes each half of the shimmer's reversing alpha
 * cycle.
 */
private val CONVERGE_EASING = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)
private val BREATH_EASING = CubicBezierEasing(0.42f, 0.0f, 0.58f, 1.0f)

private const val SETTLE_DURATION_MS = 200
private const val HOLD_PULSE_CYCLE_MS = 1200L
/**
 * Starting corner radius, in dp, of the converging rectangle while it still fills the canvas; it
 * is converted to px with the screen density when drawing.
 */
private const val VIEWPORT_CORNER_RADIUS_DP = 36f
private const val NODE_CORNER_RADIUS_DP = 12f
private val FALLBACK_HIGHLIGHT_COLOR = Color(0xFF4CAF50)

/**
 * Trims the input and removes one leading '#', then accepts 3, 6 or 8 hex digits; 3- and 6-digit
 * forms are made opaque, while other lengths or unparsable digits give FALLBACK_HIGHLIGHT_COLOR.
 */
internal fun parseHexColor(hex: String): Color {
    val stripped = hex.trim().removePrefix("#")
    return try {
        when (stripped.length) {
            3 -> {
                val r = stripped[0]
                val g = stripped[1]
                val b = stripped[2]
                // Each digit is doubled, so "#f0a" becomes "FFff00aa".
                Color("FF$r$r$g$g$b$b".toLong(16))
            }
            6 -> Color("FF$stripped".toLong(16))
            8 -> {
                // Input is RRGGBBAA; Color expects AARRGGBB.
                val rgb = stripped.substring(0, 6)
                val a = stripped.substring(6, 8)
                // For example "11223380" becomes "80112233".
                Color("$a$rgb".toLong(16))
            }
            else -> FALLBACK_HIGHLIGHT_COLOR
        }
    } catch (_: NumberFormatException) {
        FALLBACK_HIGHLIGHT_COLOR
    }
}

/**
 * Composes nothing while the state is null; otherwise draws over the full available size, so it
 * belongs in a container stacked above the content it marks.
 */
@Composable
fun HighlightOverlay() {
    val info by HighlightManager.state.collectAsState()
    val density = LocalDensity.current
    val cfgHighlight = uiActionConfig.get().highlight

    // The configured value is read as dp and added on every side of the highlight bounds.
    val paddingPx = with(density) { cfgHighlight.paddingPx.dp.toPx() }
    // Only the exact string "converge" enables the entry animation; any other value draws straight
    // at the padded bounds.
    val converge = cfgHighlight.entryAnimationType == "converge"

    info?.let { highlight ->
        val convergeProgress = remember(highlight) { Animatable(if (converge) 0f else 1f) }
        val alphaAnim = remember(highlight) { Animatable(1f) }
        val shimmer = rememberInfiniteTransition(label = "highlightShimmer")
        val shimmerProgress by shimmer.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = highlightLoopMs(), easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "shimmerProgress",
        )
        // Swings between 0.55 and 1 and back, so the shimmer pulses without ever vanishing.
        val shimmerAlpha by shimmer.animateFloat(
            initialValue = 0.55f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = highlightBreathMs(), easing = BREATH_EASING),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "shimmerBreath",
        )

        // Keyed on the highlight, so a new value cancels the running delay and fade of the old one
        // before it can clear the newer state.
        LaunchedEffect(highlight) {
            if (converge) {
                convergeProgress.animateTo(1f, tween(durationMillis = highlight.entryDurationMs.toInt(), easing = CONVERGE_EASING))
            }
            // A non-positive duration keeps the highlight up, with no fade and no clear from here.
            if (highlight.durationMs <= 0L) return@LaunchedEffect
            val entry = if (converge) highlight.entryDurationMs else 0L
            // Entry and exit time come out of the total. Example: 3000 total, 500 entry, 300 exit
            // gives a 2200 ms hold, or 2700 ms when converge is off; a total shorter than the
            // parts gives 0.
            val holdMs = (highlight.durationMs - entry - highlight.exitDurationMs).coerceAtLeast(0L)
            delay(holdMs)
            alphaAnim.animateTo(0f, tween(durationMillis = highlight.exitDurationMs.toInt(), easing = LinearEasing))
            // Clears the shared state only after the fade has reached zero.
            HighlightManager.clear()
        }

        val strokePx = with(density) { highlightStroke().dp.toPx() }
        val cornerPx = with(density) { highlightCornerRadius().dp.toPx() }
        val shimmerW = with(density) { highlightShimmerWidth().dp.toPx() }
        val shimmerH = with(density) { highlightShimmerHeight().dp.toPx() }
        val palette = highlightPalette()

        Canvas(modifier = Modifier.fillMaxSize()) {
            val nodeLeft = highlight.bounds.left - paddingPx
            val nodeTop = highlight.bounds.top - paddingPx
            val nodeRight = highlight.bounds.right + paddingPx
            val nodeBottom = highlight.bounds.bottom + paddingPx

            // Moves each side from the canvas edge to the padded node edge. Example: canvas width
            // 1000, nodeRight 600 and t 0.5 give right 800.
            val t = convergeProgress.value
            val left = lerp(0f, nodeLeft, t)
            val top = lerp(0f, nodeTop, t)
            val right = lerp(size.width, nodeRight, t)
            val bottom = lerp(size.height, nodeBottom, t)

            val w = right - left
            val h = bottom - top
            // Skips a rectangle that is empty or inverted, as bounds plus padding can produce.
            if (w <= 0f || h <= 0f) return@Canvas

            val a = alphaAnim.value
            // Nothing is visible once the fade is nearly done, so drawing stops there.
            if (a <= 0.001f) return@Canvas

            val viewportCorner = VIEWPORT_CORNER_RADIUS_DP * density.density
            // The radius narrows together with the rectangle, from the viewport corner to the
            // configured one.
            val currentCorner = if (converge) lerp(viewportCorner, cornerPx, t) else cornerPx

            // Moves the origin to the rectangle so both helpers draw from 0,0; the finally block
            // undoes it even if drawing throws.
            drawContext.transform.translate(left, top)
            try {
                drawGradientFrame(
                    width = w,
                    height = h,
                    stroke = strokePx,
                    cornerRadius = currentCorner,
                    palette = palette,
                    alpha = a,
                )
                drawShimmer(
                    width = w,
                    height = h,
                    progress = shimmerProgress,
                    streakWidth = shimmerW,
                    streakHeight = shimmerH,
                    alpha = shimmerAlpha * a,
                )
            } finally {
                drawContext.transform.translate(-left, -top)
            }
        }
    }
}

/**
 * Every palette colour has its alpha replaced by the fade alpha, so translucent palette entries
 * become as opaque as the fade allows.
 */
private fun DrawScope.drawGradientFrame(
    width: Float,
    height: Float,
    stroke: Float,
    cornerRadius: Float,
    palette: List<String>,
    alpha: Float,
) {
    for (e in highlightEdges(width, height, stroke, cornerRadius, palette)) {
        val from = parseHexColor(e.from).copy(alpha = alpha)
        val to = parseHexColor(e.to).copy(alpha = alpha)
        // Vertical edges blend along their height and horizontal edges along their width, from the
        // edge's from colour to its to colour.
        val brush = if (e.vertical) {
            Brush.verticalGradient(colors = listOf(from, to), startY = e.top, endY = e.bottom)
        } else {
            Brush.horizontalGradient(colors = listOf(from, to), startX = e.left, endX = e.right)
        }
        drawRect(
            brush = brush,
            topLeft = Offset(e.left, e.top),
            size = androidx.compose.ui.geometry.Size(e.right - e.left, e.bottom - e.top),
        )
    }
    // Corners are stroked arcs with the frame's stroke width and round caps.
    for (c in highlightCorners(width, height, stroke, cornerRadius, palette)) {
        drawArc(
            color = parseHexColor(c.color).copy(alpha = alpha),
            startAngle = c.startAngleDeg,
            sweepAngle = c.sweepAngleDeg,
            useCenter = false,
            topLeft = Offset(c.left, c.top),
            size = androidx.compose.ui.geometry.Size(c.right - c.left, c.bottom - c.top),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

/**
 * Draws a pill-shaped streak centred on the point that shimmerCenter gives for this progress,
 * rotated about that centre, whose horizontal gradient fades from clear to white to clear across
 * its width.
 */
private fun DrawScope.drawShimmer(
    width: Float,
    height: Float,
    progress: Float,
    streakWidth: Float,
    streakHeight: Float,
    alpha: Float,
) {
    // Returns early when the combined breath and fade alpha is nearly zero.
    if (alpha <= 0.001f) return
    val (cx, cy) = shimmerCenter(width, height, progress)
    val rotation = shimmerRotationDeg(progress)
    val pivot = Offset(cx, cy)
    withTransform({ rotate(rotation, pivot) }) {
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0f),
                    Color.White.copy(alpha = alpha),
                    Color.White.copy(alpha = 0f),
                ),
                startX = cx - streakWidth / 2f,
                endX = cx + streakWidth / 2f,
            ),
            topLeft = Offset(cx - streakWidth / 2f, cy - streakHeight / 2f),
            size = androidx.compose.ui.geometry.Size(streakWidth, streakHeight),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(streakHeight / 2f, streakHeight / 2f),
        )
    }
}

/**
 * Clamps t to 0..1, so a=0, b=100, t=1.2 gives 100, not 120.
 */
private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t.coerceIn(0f, 1f)
