/*
 * Fetches a user's server URL and token as a pair, returning null when the request is unsuccessful
 * or returns no data.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.core.api.EmbedApiClient

internal suspend fun requestServerAndToken(
    apiClient: EmbedApiClient,
    appUserId: String,
): Pair<String, String>? {
    val tokenResult = apiClient.getTokenDetails(appUserId)
    if (tokenResult.success) {
        val data = tokenResult.data ?: return null
        return Pair(data.serverUrl, data.token)
    }
    return null
}
