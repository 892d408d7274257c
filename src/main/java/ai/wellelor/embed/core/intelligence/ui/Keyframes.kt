package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Evenly-spaced scrub positions for [count] keyframes spanning `0..1`.
 *
 * Position `i` is `i / (count - 1)`, e.g. `evenProgress(4)` gives `[0f, 0.33f, 0.66f, 1f]`.
 *
 * @param count number of keyframes; returns an empty list for `count <= 0`, `[0f]` for 1.
 */
@EmbedInternalApi
fun evenProgress(count: Int): List<Float> =
    when {
        // count - 1 is zero for a single keyframe, so that case returns [0f] instead of dividing.
        count <= 1 -> if (count == 1) listOf(0f) else emptyList()
        else -> List(count) { i -> i.toFloat() / (count - 1) }
    }

/**
 * Linearly interpolate an animated channel at playback position [p] over keyframes [stops].
 *
 * Stops are searched from the end, and [p] is interpolated linearly within the last segment
 * spanning it. Beyond the first / last stop, either clamp to its value ([OutOfRange.CLAMP],
 * the default) or continue that edge segment's slope ([OutOfRange.EXTEND]).
 * Empty [stops] → 0; a single stop → its value.
 */
@EmbedInternalApi
fun sampleKeyframes(
    stops: List<Keyframe>,
    p: Float,
    outOfRange: OutOfRange = OutOfRange.CLAMP,
): Float {
    if (stops.isEmpty()) return 0f
    if (stops.size == 1) return stops[0].value
    val first = stops.first()
    val last = stops.last()
    when {
        // Stops are taken as ascending by at, with first and last bounding the range.
        p <= first.at ->
            return if (outOfRange == OutOfRange.CLAMP || p == first.at) {
                first.value
            } else {
                // Edge segment: the first stop and the first later stop past it.
                val a = stops[0]
                val b = stops.first { it.at > a.at }
                val span = b.at - a.at
                // E.g. stops (0.2, 10), (0.6, 30) at p = 0 extend to 10 + (-0.2) * 20 / 0.4 = 0.
                if (span == 0f) a.value else a.value + (p - a.at) * (b.value - a.value) / span
            }
        p >= last.at -> {
            return if (outOfRange == OutOfRange.CLAMP || p == last.at) {
                last.value
            } else {
                // Edge segment: the last stop and the last earlier stop before it.
                val b = stops.last()
                val a = stops.last { it.at < b.at }
                val span = b.at - a.at
                // The same stops at p = 1 give 30 + 0.4 * 20 / 0.4 = 50.
                if (span == 0f) b.value else b.value + (p - b.at) * (b.value - a.value) / span
            }
        }
    }
    // Searching from the end gives a position shared by two stops the later one's value, e.g.
    // values 1 then 2 at 0.5 give 2.
    for (i in stops.lastIndex downTo 1) {
        val a = stops[i - 1]
        val b = stops[i]
        if (p in a.at..b.at) {
            val span = b.at - a.at
            if (span == 0f) return b.value
            val t = (p - a.at) / span
            return a.value + t * (b.value - a.value)
        }
    }
    // A NaN p fails every comparison above and lands here.
    return last.value
}
