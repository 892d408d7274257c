package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Metadata for one resolved overlay.
 */
@EmbedInternalApi
public data class ResolvedOverlay(
    val overlayId: Int,
    val overlayKey: String,
    val kind: String,
    val source: String,
    val layer: Int,
    /** `overlayKey` of the parent overlay, or null. */
    val parentOverlayKey: String? = null,
)
