package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload that omits the serializer key still decodes, leaving
 * serializer unset.
 */
@Serializable
data class UIActionConfig(

    // Serializer configuration
    val serializer: SerializerConfig? = null,
) {

    /**
     * Tree-push capture timing knobs. All fields are nullable and default to
     * null when unset, so partial overrides are possible (e.g. set just
     * `scrollSettleDebounceMs`).
     */
    @Serializable
    data class TreePushConfig(
        val dedupWindowMs: Long? = null,
        val scrollSettleDebounceMs: Long? = null,
        val postActionRefreshDelayMs: Long? = null,
        val captureDelayAfterChangeMs: Long? = null
    )

}
