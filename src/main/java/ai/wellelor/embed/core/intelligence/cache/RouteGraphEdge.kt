/*
 * Serializable directed edge from one route string to another, with a count and first and last
 * seen values kept as strings.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

@Serializable @EmbedInternalApi data class RouteGraphEdge(
    val from: String,
    val to: String,
    val count: Int,
    val firstSeen: String,
    val lastSeen: String,
)
