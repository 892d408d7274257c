package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** Overlay metadata used for grouping and nesting. */
@EmbedInternalApi
public data class OverlayMeta(
    val overlayId: Int,
    val parentOverlayId: Int = 0,
    val layer: Int,
    val source: String,
    val kind: String,
    val testID: String? = null,
    val identifier: String? = null,
)
