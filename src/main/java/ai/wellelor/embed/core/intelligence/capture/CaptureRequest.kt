package ai.wellelor.embed.core.intelligence.capture

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * A request to capture the live UI. Both fields are optional hints.
 */
@EmbedInternalApi
data class CaptureRequest(
    val screen: String? = null,
    val reason: String? = null,
)
