package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

@Serializable


class UIActionConfig {
    private val serializer: SerializerConfig? = null

    /**
     * Every field in these configs defaults to null, so input missing a key still decodes.
     */
    @Serializable
    data class NavigateConfig(
        val scrollAlignment: String? = null
    )

    @Serializable
    data class ScrollToConfig(
        val scrollAlignment: String? = null
    )
    @Serializable
    data class ScrollAndHighlightConfig(
        val scrollAlignment: String? = null,
        val scrollToHighlightDelayMs: Long? = null
    )

}
