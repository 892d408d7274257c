package ai.wellelor.embed.android

/**
 * Navigation-graph snapshot: the known routes and the edges between them, each edge as a
 * string map.
 */
data class EmbedRouteCatalogSnapshot(
    val routes: List<String>,
    val routeEdges: List<Map<String, String>>,
)
