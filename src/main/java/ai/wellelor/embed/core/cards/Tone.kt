/*
 * Lists semantic tone values, each encoded in JSON by its lowercase serial name rather than its
 * Kotlin constant name.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Semantic color tone for blocks and actions.
 */
@Serializable
@EmbedInternalApi
enum class Tone {
    /**
     * Changing a serial name string alters the wire format, so existing payloads using the old
     * string no longer decode.
     */
    @SerialName("neutral") NEUTRAL,
    @SerialName("accent") ACCENT,
    @SerialName("success") SUCCESS,
    @SerialName("warning") WARNING,
    @SerialName("danger") DANGER,
    @SerialName("info") INFO,
}
