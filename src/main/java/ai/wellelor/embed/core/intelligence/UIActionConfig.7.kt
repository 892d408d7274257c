package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

// Nested configuration types, each a serializable data holder for optional settings.
@Serializable
class UIActionConfig(
    private val serializer: SerializerConfig? = null,
) {

    @Serializable
    data class SelectConfig(
        val matchStrategy: String? = null,
    )

    /**
     * Every field defaults to null, so payloads that omit a key still decode, leaving it unset.
     */
    @Serializable
    data class SerializerConfig(
        val maxNodes: Int? = null,
        val maxTextLength: Int? = null,
        val includeOffScreenNodes: Boolean? = null
    )
}
