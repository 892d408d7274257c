package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

/**
 * serializer has no default, so default Json decoding requires the key, though an explicit null is
 * accepted.
 */
@Serializable
class UIActionConfig(
    private val serializer: SerializerConfig?
) {

    // Highlight timing, border, padding and animation settings; every field is optional.
    @Serializable
    data class HighlightConfig(
        val entryDurationMs: Long? = null,
        val exitDurationMs: Long? = null,
        val borderColor: String? = null,
        val paddingPx: Int? = null,
        val exitAnimationType: String? = null,
        val entryAnimationType: String? = null
    )

}
