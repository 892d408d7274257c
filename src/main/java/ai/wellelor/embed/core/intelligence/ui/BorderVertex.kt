package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** Single perimeter vertex with its gradient color. */
@EmbedInternalApi
data class BorderVertex(val x: Float, val y: Float, val argb: Int)
