/*
 * Fetches connection details for a user, opens the LiveKit connection and reports progress through
 * a shared flag.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.core.api.EmbedApiClient
import androidx.compose.runtime.MutableState

internal suspend fun connectEmbedLiveKit(
    apiClient: EmbedApiClient,
    appUserId: String,
    liveKitService: LiveKitService,
    isStarting: MutableState<Boolean>,
) {
    // isStarting stays true for the whole call and is reset in finally, even when the request or
    // connect throws.
    isStarting.value = true
    try {
        val tokenResult = apiClient.getTokenDetails(appUserId)
        // An unsuccessful result is treated like missing data, so nothing connects.
        val data = if (tokenResult.success) tokenResult.data else null
        if (data != null) {
            liveKitService.connect(data.serverUrl, data.token)
            // This lambda lets the service refetch the server URL and token later.
            liveKitService.setTokenProvider { requestServerAndToken(apiClient, appUserId) }
        }
    } finally {
        isStarting.value = false
    }
}
