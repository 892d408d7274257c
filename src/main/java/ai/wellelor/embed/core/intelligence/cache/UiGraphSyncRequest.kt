/*
 * Holds one serializable sync payload that pairs user, SDK and app-version details with optional
 * cached screens, a route graph and content hashes.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only appUserId and appVersion get snake_case wire names; every other field keeps its Kotlin
 * property name as its key.
 */
@Serializable
@EmbedInternalApi
data class UiGraphSyncRequest(
    @SerialName("app_user_id")
    val appUserId: String,
    val sdk: UiGraphSdkInfo,
    @SerialName("app_version")
    val appVersion: String,
    val schemaVersion: Int = CACHE_SCHEMA_VERSION,
    val sentAt: String,
    val screens: List<ScreenCacheFile> = emptyList(),
    val graph: RouteGraphFile? = null,
    val contentHashes: Map<String, String> = emptyMap(),
)
