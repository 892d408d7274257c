package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * Serializable cache record for a single overlay.
 *
 * Only [overlayKey], [firstSeen] and [lastSeen] are required; every other
 * field falls back to its default when absent.
 */
@Serializable
@EmbedInternalApi
data class OverlayRecord(
    val overlayKey: String,
    val kind: String = "",
    val source: String = "",
    val layer: Int = 0,
    val parentOverlayKey: String? = null,
    val present: Boolean = true,
    val firstSeen: String,
    val lastSeen: String,
    val lastClosedAt: String? = null,
    val captureCount: Int = 0,
    val viewport: List<Float> = emptyList(),
    val nodes: List<CachedNode> = emptyList(),
    val paths: Map<String, String> = emptyMap(),
)
