package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * Sync metadata for a cached store: its sync state, when it became dirty,
 * when it was last synced, and the hash of its content.
 */
@Serializable
@EmbedInternalApi
public data class SyncMeta(
    val state: String = "synced",
    val dirtySince: String? = null,
    val lastSyncedAt: String? = null,
    val contentHash: String? = null,
)
