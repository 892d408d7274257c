/*
 * Pure math helpers that map a progress or timeline value to colors, border vertices and orb
 * positions for frame animations. `sampleLoop` treats a list of `ColorStop` as a closed loop over
 * 0..1 and blends channels with `lerpArgb`. `activeBorderLoop` walks the rectangle's perimeter and
 * colors each vertex from that loop. The awakening functions split a timeline `t` at the
 * `AwakeningCurves` phase ends, and echoes and burst rings derive from the same `t`; the reverse
 * helpers map `t` in 0..1 to position, scale, opacity and scrim.
 */
package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

@EmbedInternalApi
const val AWAKENING_PARTICLE_COUNT = 10
@EmbedInternalApi
const val AWAKENING_ECHO_COUNT = 6
@EmbedInternalApi
const val AWAKENING_REVERSE_ECHO_COUNT = 4

@EmbedInternalApi
fun wrapProgress(p: Float): Float = p - floor(p)

@EmbedInternalApi
fun lerpArgb(a: Int, b: Int, t: Float): Int {
    val tc = t.coerceIn(0f, 1f)
    fun ch(shift: Int): Int {
        val av = (a shr shift) and 0xFF
        val bv = (b shr shift) and 0xFF
        return (av + (bv - av) * tc).toInt().coerceIn(0, 255)
    }
    return (ch(24) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}

@EmbedInternalApi
fun sampleLoop(stops: List<ColorStop>, p: Float): Int {
    if (stops.isEmpty()) return 0
    if (stops.size == 1) return stops[0].argb
    val w = wrapProgress(p)
    // The first segment containing the wrapped progress wins; with stops at 0.2 and 0.6, w = 0.1
    // matches no segment and falls through to the last stop's color.
    for (i in stops.indices) {
        val a = stops[i]
        // The last segment wraps around to the first stop at the end of the loop.
        val b = if (i == stops.lastIndex) stops[0].copy(at = 1f) else stops[i + 1]
        if (w in a.at..b.at) {
            val span = b.at - a.at
            // Duplicate `at` values give a zero-width segment, which returns the end color instead
            // of dividing by zero.
            if (span <= 0f) return b.argb
            return lerpArgb(a.argb, b.argb, (w - a.at) / span)
        }
    }
    return stops.last().argb
}

@EmbedInternalApi
fun edgeSampleCount(stopCount: Int): Int =
    if (stopCount > 4) (stopCount * 2).coerceIn(12, 40) else 2

@EmbedInternalApi
fun activeBorderLoop(
    width: Float,
    height: Float,
    stops: List<ColorStop>,
    phase: Float = 0f,
): List<BorderVertex> {
    if (stops.isEmpty() || width <= 0f || height <= 0f) return emptyList()
    val k = edgeSampleCount(stops.size)
    val out = ArrayList<BorderVertex>(4 * k)
    // Each edge starts at its share of the perimeter, so color advances evenly per pixel: 300x100
    // gives s1 0.375, s2 0.5, s3 0.875.
    val perim = 2f * (width + height)
    val s0 = 0f
    val s1 = width / perim
    val s2 = (width + height) / perim
    val s3 = (2f * width + height) / perim

    fun emit(from: Float, to: Float, point: (Float) -> Pair<Float, Float>) {
        for (j in 0 until k) {
            // `t` reaches both 0 and 1, so every corner is emitted twice, as one edge's end and
            // the next edge's start.
            val t = if (k <= 1) 0f else j.toFloat() / (k - 1)
            val loopP = from + (to - from) * t
            val (x, y) = point(t)
            out += BorderVertex(x, y, sampleLoop(stops, loopP + phase))
        }
    }
    // Edges are walked clockwise: top, right, bottom, left.
    emit(s0, s1) { t -> t * width to 0f }
    emit(s1, s2) { t -> width to t * height }
    emit(s2, s3) { t -> (1f - t) * width to height }
    emit(s3, 1f) { t -> 0f to (1f - t) * height }
    return out
}

fun shimmerSweepDegrees(loops: Float = 1f): Float = 360f * loops

@EmbedInternalApi
fun easeOutCubic(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    val inv = 1f - x
    return 1f - inv * inv * inv
}

@EmbedInternalApi
fun easeInOutCubic(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).let { it * it * it } / 2f
}

@EmbedInternalApi
fun awakeningOrbPosition(a: AwakeningAnchors, t: Float): Pair<Float, Float> = when {
    t < AwakeningCurves.P1_END -> a.fromX to a.fromY
    t < AwakeningCurves.P2_END -> {
        // Arc progress is measured over a fixed 0.35 of `t` and clamped.
        val p = ((t - AwakeningCurves.P1_END) / 0.35f).coerceIn(0f, 1f)
        val e = easeInOutCubic(p)
        // The sine is zero at both ends of the arc, so the orb bows away from the straight path
        // midway yet lands exactly on the center.
        val lift = -AwakeningCurves.ARC_LIFT_PX * sin(p * PI.toFloat())
        val tx = a.centerX
        val ty = a.centerY + lift
        (a.fromX + (tx - a.fromX) * e) to (a.fromY + (ty - a.fromY) * e)
    }
    t < AwakeningCurves.P3_END -> a.centerX to a.centerY
    else -> {
        val p = ((t - AwakeningCurves.P3_END) / (1f - AwakeningCurves.P3_END)).coerceIn(0f, 1f)
        val e = easeOutCubic(p)
        (a.centerX + (a.toX - a.centerX) * e) to (a.centerY + (a.toY - a.centerY) * e)
    }
}

@EmbedInternalApi
fun awakeningBurstRing(
    t: Float,
    ringIndex: Int,
    orbSizePx: Float,
    maxDimPx: Float,
): Triple<Float, Float, Float>? {
    val prog = AwakeningCurves.burstProgress(t) ?: return null
    // Each ring starts 0.15 of burst progress after the previous and stretches the rest to 1: ring
    // 2 at progress 0.65 has rp 0.5.
    val delay = ringIndex * 0.15f
    val rp = ((prog - delay) / (1f - delay)).coerceIn(0f, 1f)
    if (rp <= 0f) return null
    val radius = orbSizePx * 0.8f + rp * maxDimPx * 0.45f
    // As rp goes 0 to 1, alpha fades from 0.85 to 0 and stroke thins from 12 to 6.
    val alpha = (1f - rp) * 0.85f
    val stroke = 6f + (1f - rp) * 6f
    return Triple(radius, alpha, stroke)
}

@EmbedInternalApi
fun awakeningReversePosition(
    a: AwakeningAnchors,
    t: Float,
): Pair<Float, Float> {
    val e = easeInOutCubic(t.coerceIn(0f, 1f))
    return (a.fromX + (a.toX - a.fromX) * e) to
        (a.fromY + (a.toY - a.fromY) * e)
}

@EmbedInternalApi
fun awakeningReverseScale(t: Float): Float = 1f - 0.10f * t.coerceIn(0f, 1f)

@EmbedInternalApi
fun awakeningReverseOpacity(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    // Fully opaque until 0.8, then linear to zero: 0.9 gives 0.5.
    if (x < 0.80f) return 1f
    return ((1f - x) / 0.20f).coerceIn(0f, 1f)
}

@EmbedInternalApi
fun awakeningReverseScrim(t: Float): Float = (1f - t.coerceIn(0f, 1f)) * 0.18f

@EmbedInternalApi
fun awakeningEchoAt(
    a: AwakeningAnchors,
    t: Float,
    index: Int,
): Triple<Float, Float, Float>? {
    if (t < AwakeningCurves.P1_END || t > AwakeningCurves.P3_END) return null
    // Echo i samples the orb i/6 of 0.04 earlier: index 3 lags 0.02 at alpha 0.15, and index 0
    // sits on the orb at 0.30.
    val back = index.toFloat() / AWAKENING_ECHO_COUNT
    val prevT = (t - back * 0.04f).coerceIn(0f, 1f)
    val (x, y) = awakeningOrbPosition(a, prevT)
    val alpha = (1f - back) * 0.30f
    return Triple(x, y, alpha)
}
