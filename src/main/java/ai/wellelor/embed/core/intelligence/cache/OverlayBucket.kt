/*
 * Immutable value for one overlay, keyed by overlayKey and optionally linked to a parent overlay
 * by its key.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Every field except overlayKey has an empty, zero or null default.
 */
@EmbedInternalApi
data class OverlayBucket(
    val overlayKey: String,
    val kind: String = "",
    val source: String = "",
    val layer: Int = 0,
    val parentOverlayKey: String? = null,
    val viewport: List<Float> = emptyList(),
    val nodes: List<WireNode> = emptyList(),
    val paths: Map<String, String> = emptyMap(),
)
