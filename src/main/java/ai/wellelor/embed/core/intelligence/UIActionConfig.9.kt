package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON omitting any key still decodes.
 */
@Serializable
data class UIActionConfig(
    val fuzzyThreshold: Int? = null,
    val maxSuggestions: Int? = null,
    val ephemeralTtlMs: Int? = null,
    val triggers: TriggersConfig? = null,
    val serializer: SerializerConfig? = null,
    val highlightDuration: Long? = null,
) {
    /**
     * An omitted trigger flag decodes as null.
     */
    @Serializable
    data class TriggersConfig(
        val onAgentConnect: Boolean? = null,
        val onRouteChange: Boolean? = null,
        val onScrollSettle: Boolean? = null,
        val afterAction: Boolean? = null,
    )
}
