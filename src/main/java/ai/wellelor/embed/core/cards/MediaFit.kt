package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a media asset is scaled into its container.
 */
@Serializable
@EmbedInternalApi
enum class MediaFit {
    /**
     * The JSON value comes from SerialName, so renaming a constant keeps the wire format.
     */
    @SerialName("cover") COVER,
    @SerialName("contain") CONTAIN,
    @SerialName("fill") FILL,
}
