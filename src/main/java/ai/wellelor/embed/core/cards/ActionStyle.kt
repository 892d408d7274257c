/*
 * Enumerates four action styles whose serialized names are the lowercase strings set by
 * SerialName, not the constant names.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
public enum class ActionStyle {
    @SerialName("primary") PRIMARY,
    @SerialName("secondary") SECONDARY,
    @SerialName("ghost") GHOST,
    @SerialName("destructive") DESTRUCTIVE,
}
