package ai.wellelor.embed.core.intelligence.protocol

/** One `capability_map` row. */
data class VerbCapability(
    val verb: String,
    val supported: Boolean,
    val strategies: List<String> = emptyList(),
    val degraded: List<String> = emptyList(),
)
