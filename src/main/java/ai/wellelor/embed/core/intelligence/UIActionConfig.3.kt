package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

/**
 * Every property here and in the nested configs defaults to null, so missing keys decode.
 */
@Serializable
class UIActionConfig(
    private val serializer: SerializerConfig? = null
) {

    @Serializable
    data class ClickConfig(
        val scrollAlignment: String? = null
    )

    @Serializable
    data class ClearConfig(
        val scrollAlignment: String? = null
    )

    @Serializable
    data class DataChannelConfig(
        val maxSendAttempts: Int? = null,
        val retryBackoffBaseMs: Long? = null
    )
}
