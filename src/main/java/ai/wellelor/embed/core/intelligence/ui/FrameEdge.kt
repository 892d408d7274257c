package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * One straight edge of the active-frame perimeter, with a gradient between
 * two colors.
 */
@EmbedInternalApi
data class FrameEdge(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** Start color of the edge's gradient. */
    val from: String,
    /** End color of the edge's gradient. */
    val to: String,
    /** `true` for a vertical edge, `false` for a horizontal one. */
    val vertical: Boolean,
)
