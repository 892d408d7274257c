/*
 * Holds one screen's cached state for kotlinx serialization, with its timestamps, capture count,
 * last viewport, nodes, overlays, paths and sync metadata.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * Only screen, firstSeen and lastSeen have no default and must be supplied; overlays defaults to
 * null rather than an empty list, so an absent value stays distinct from an empty one.
 */
@Serializable
@EmbedInternalApi
data class ScreenCacheFile(
    val schemaVersion: Int = CACHE_SCHEMA_VERSION,
    val type: String = "screen_cache",
    val screen: String,
    val firstSeen: String,
    val lastSeen: String,
    val captureCount: Int = 0,
    val lastViewport: List<Float> = emptyList(),
    val nodes: List<CachedNode> = emptyList(),
    val overlays: List<OverlayRecord>? = null,
    val paths: Map<String, String> = emptyMap(),
    val sync: SyncMeta = SyncMeta()
)
