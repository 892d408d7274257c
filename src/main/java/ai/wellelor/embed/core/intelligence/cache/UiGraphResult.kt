/*
 * Represents three outcomes: acknowledged with UiGraphAck counts, rejected with a numeric code, or
 * failed; both non-acknowledged outcomes carry an optional error message.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi

@EmbedInternalApi
sealed class UiGraphResult {
    data class Ack(val counts: UiGraphAck) : UiGraphResult()
    data class Rejected(val code: Int, val error: String? = null) : UiGraphResult()
    data class Failed(val error: String? = null) : UiGraphResult()
}
