package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

/**
 * Body properties with initializers still belong to the serialized form.
 */
@Serializable
class UIActionConfig {
    /**
     * Private but still serialized; missing input leaves it null.
     */
    private val serializer: SerializerConfig? = null

    // Optional visual effect settings; every field may be absent and then stays null.
    @Serializable
    data class UIActionEffectConfig(
        val enabled: Boolean? = null,
        val durationMs: Long? = null,
        val fadeOutMs: Long? = null,
        val intensity: Float? = null,
        val blurRadiusDp: Int? = null,
        val bandWidthDp: Int? = null,
        val gradientColors: List<String>? = null,
    )
}
