package ai.wellelor.embed.core.intelligence.tree

/**
 * Stable node ids together with their paths.
 */
data class StableIdResult(
    val stableIds: List<String>,
    val paths: Map<String, String>,
)
