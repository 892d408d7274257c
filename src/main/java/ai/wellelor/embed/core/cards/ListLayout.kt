/*
 * Selects a vertical or carousel arrangement, serialized by lowercase name.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@EmbedInternalApi
@Serializable
public enum class ListLayout {
    /**
     * Decoding matches the serial name, not the constant name, so "VERTICAL" does not match.
     */
    @SerialName("vertical") VERTICAL,
    @SerialName("carousel") CAROUSEL,
}
