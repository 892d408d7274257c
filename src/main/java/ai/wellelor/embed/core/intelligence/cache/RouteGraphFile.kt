package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * Serializable route-graph cache document; every field has a default, so a bare instance is an
 * empty graph stamped with CACHE_SCHEMA_VERSION and type route_graph.
 */
@EmbedInternalApi
@Serializable
data class RouteGraphFile(
    val schemaVersion: Int = CACHE_SCHEMA_VERSION,
    val type: String = "route_graph",
    val nodes: List<RouteGraphNode> = emptyList(),
    val edges: List<RouteGraphEdge> = emptyList(),
    val sync: SyncMeta = SyncMeta(),
)
