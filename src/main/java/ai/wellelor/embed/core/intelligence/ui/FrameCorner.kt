package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * One rounded corner of the active-frame perimeter.
 */
@EmbedInternalApi
data class FrameCorner(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val startAngleDeg: Float,
    val sweepAngleDeg: Float,
    /** Hex color string. */
    val color: String,
)
