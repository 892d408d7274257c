/*
 * Serializable record of one screen's node in the route graph, with first and last sighting
 * strings and a visit count; none has a default, so decoding needs all four.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

@EmbedInternalApi
@Serializable
data class RouteGraphNode(
    val screen: String,
    val firstSeen: String,
    val lastSeen: String,
    val visitCount: Int,
)
