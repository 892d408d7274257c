package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Carries one encoded ui-graph payload to the backend on behalf of [appUserId].
 * Outcomes are reported as a [UiGraphResult]; a throw counts as a retryable failure.
 */
@EmbedInternalApi
interface UiGraphTransport {
    suspend fun send(payload: String, appUserId: String): UiGraphResult
}
