package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** A grouped overlay surface with its layer, bounds and modality. */
@EmbedInternalApi
public data class OverlaySurface(
    val overlayId: Int,
    val layer: Int,
    val bounds: Bounds?,
    val modal: Boolean,
)
