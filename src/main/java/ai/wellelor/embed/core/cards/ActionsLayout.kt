/*
 * Lists three layouts for arranging actions, serialized as the lowercase names row, column and
 * wrap.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
public enum class ActionsLayout {
    @SerialName("row") ROW,
    @SerialName("column") COLUMN,
    @SerialName("wrap") WRAP,
}
