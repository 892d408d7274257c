/*
 * Pairs a nullable kind and channel, used as a recommendation's optional action.
 */
package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

@EmbedInternalApi
public data class PanelRecommendationAction(
    val kind: String?,
    val channel: String?,
)
