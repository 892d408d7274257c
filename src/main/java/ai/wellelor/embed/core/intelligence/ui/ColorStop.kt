package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** Single gradient stop. */
@EmbedInternalApi
data class ColorStop(val at: Float, val argb: Int)
