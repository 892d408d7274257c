/*
 * Lists the two timeline layouts, which are encoded as the lowercase strings "vertical" and
 * "horizontal".
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
public enum class TimelineOrientation {
    @SerialName("vertical") VERTICAL,
    @SerialName("horizontal") HORIZONTAL,
}
