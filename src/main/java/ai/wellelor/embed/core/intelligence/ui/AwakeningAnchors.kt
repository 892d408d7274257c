package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Pixel anchors of the awakening arc: its start point, its end point and a center point.
 */
@EmbedInternalApi
public data class AwakeningAnchors(
    val fromX: Float,
    val fromY: Float,
    val toX: Float,
    val toY: Float,
    val centerX: Float,
    val centerY: Float,
)
