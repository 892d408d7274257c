package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

@Serializable
class UIActionConfig(
    private val serializer: SerializerConfig?
) {

    // Per-action-type scroll alignment overrides
    @Serializable
    data class FillConfig(
        /** Scroll alignment for fill actions. */
        val scrollAlignment: String? = null
    )

    /**
     * scrollAlignment defaults to null, so serialized input may leave it out.
     */
    @Serializable
    data class FocusConfig(
        /** Scroll alignment for focus actions. */
        val scrollAlignment: String? = null
    )
}
