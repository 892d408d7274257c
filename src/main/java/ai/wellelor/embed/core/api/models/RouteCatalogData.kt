package ai.wellelor.embed.core.api.models

import kotlinx.serialization.Serializable

/**
 * Route catalog with the known routes, their count, their source and the edges between them.
 */
@Serializable
data class RouteCatalogData(
    val routes: List<String> = emptyList(),
    val route_count: Int = 0,
    val source: String? = null,
    val route_edges: List<RouteEdge> = emptyList(),
)
