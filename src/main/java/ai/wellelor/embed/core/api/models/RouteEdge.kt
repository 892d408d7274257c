/*
 * Serializable pair of source and target strings describing one route edge.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RouteEdge(
    val source: String,
    val target: String
)
