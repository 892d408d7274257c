package ai.wellelor.embed.android.livekit

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.core.intelligence.cache.UiGraphResult
import ai.wellelor.embed.core.intelligence.cache.UiGraphTransport

/**
 * [UiGraphTransport] that posts UI-graph uploads through the SDK's API client.
 * Fails with `sdk_not_initialized` when the SDK has no client yet.
 */
internal object UiGraphHttpTransport : UiGraphTransport {
    override suspend fun send(payload: String, appUserId: String): UiGraphResult {
        // A null client means the SDK is not set up yet; the upload is reported as failed, not
        // queued.
        val client = EmbedSDK.apiClientOrNull()
            ?: return UiGraphResult.Failed("sdk_not_initialized")
        return client.postUiGraph(payload, appUserId)
    }
}
