/*
 * Computes a rectangular highlight frame: four straight edge strips, four quarter-circle corner
 * arcs and a shimmer point that travels the border clockwise. Colors come from the configured
 * highlight gradient or a fixed fallback palette. Edges and corners share one clamped radius and
 * the same palette indices, so each edge begins and ends with the colors of the corners beside it.
 */
package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.config.actionConfigStore
import kotlin.math.min

val HIGHLIGHT_FALLBACK_PALETTE: List<String> =
    listOf("#60A5FA", "#A78BFA", "#F472B6", "#FB923C")

@EmbedInternalApi
fun highlightPalette(): List<String> {
    val cfg = actionConfigStore.current().colors.highlightGradient
    // Fewer than four configured colors switches to the fallback; only the first four are ever
    // used.
    val pal = if (cfg.size >= 4) cfg else HIGHLIGHT_FALLBACK_PALETTE
    return List(4) { idx -> pal[idx % pal.size] }
}

@EmbedInternalApi
fun highlightEdges(
    width: Float,
    height: Float,
    stroke: Float,
    cornerRadius: Float,
    palette: List<String> = highlightPalette(),
): List<FrameEdge> {
    if (width <= 0f || height <= 0f) return emptyList()
    // The radius is capped at half the shorter side: 100x40 with radius 30 uses 20.
    val cr = cornerRadius.coerceAtMost(min(width, height) / 2f)
    fun p(i: Int) = palette[i % palette.size]
    // Each edge is a stroke-thick strip between the corner spans, ordered top, right, bottom,
    // left; the flag is true only for the vertical strips.
    return listOf(
        FrameEdge(cr, 0f, width - cr, stroke, p(0), p(1), false),
        FrameEdge(width - stroke, cr, width, height - cr, p(1), p(2), true),
        FrameEdge(cr, height - stroke, width - cr, height, p(3), p(2), false),
        FrameEdge(0f, cr, stroke, height - cr, p(0), p(3), true),
    )
}

@EmbedInternalApi
fun highlightCorners(
    width: Float,
    height: Float,
    stroke: Float,
    cornerRadius: Float,
    palette: List<String> = highlightPalette(),
): List<FrameCorner> {
    if (width <= 0f || height <= 0f) return emptyList()
    val r = cornerRadius.coerceAtMost(min(width, height) / 2f)
    // Arc boxes are inset by half the stroke so the stroke stays inside the frame; a stroke of at
    // least twice the radius yields no corners.
    val dia = 2f * r - stroke
    if (dia <= 0f) return emptyList()
    val half = stroke / 2f
    fun p(i: Int) = palette[i % palette.size]
    return listOf(
        FrameCorner(half, half, half + dia, half + dia, 180f, 90f, p(0)),
        FrameCorner(width - half - dia, half, width - half, half + dia, 270f, 90f, p(1)),
        FrameCorner(width - half - dia, height - half - dia, width - half, height - half, 0f, 90f, p(2)),
        FrameCorner(half, height - half - dia, half + dia, height - half, 90f, 90f, p(3)),
    )
}

@EmbedInternalApi
fun shimmerCenter(width: Float, height: Float, progress: Float): Pair<Float, Float> {
    // Each edge gets a quarter of progress regardless of its length, so 0.375 lands at the middle
    // of the right edge.
    val p = progress.coerceIn(0f, 1f)
    return when {
        p < 0.25f -> (p / 0.25f) * width to 0f
        p < 0.50f -> width to ((p - 0.25f) / 0.25f) * height
        p < 0.75f -> (width - ((p - 0.50f) / 0.25f) * width) to height
        else -> 0f to (height - ((p - 0.75f) / 0.25f) * height)
    }
}

@EmbedInternalApi
fun shimmerRotationDeg(progress: Float): Float {
    // The angle holds per edge and turns 90 degrees within 0.04 around each corner, reaching 360
    // at progress 1.
    val p = progress.coerceIn(0f, 1f)
    return when {
        p < 0.23f -> 0f
        p < 0.27f -> 0f + 90f * ((p - 0.23f) / (0.27f - 0.23f)).coerceIn(0f, 1f)
        p < 0.48f -> 90f
        p < 0.52f -> 90f + 90f * ((p - 0.48f) / (0.52f - 0.48f)).coerceIn(0f, 1f)
        p < 0.73f -> 180f
        p < 0.77f -> 180f + 90f * ((p - 0.73f) / (0.77f - 0.73f)).coerceIn(0f, 1f)
        p < 0.96f -> 270f
        else -> 270f + 90f * ((p - 0.96f) / (1f - 0.96f)).coerceIn(0f, 1f)
    }
}
