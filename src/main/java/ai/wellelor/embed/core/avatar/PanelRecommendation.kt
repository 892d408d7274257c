/*
 * Holds one recommendation's text plus an optional icon and optional action.
 */
package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

@EmbedInternalApi
public data class PanelRecommendation(
    val text: String,
    val icon: String?,
    val action: PanelRecommendationAction?,
)
