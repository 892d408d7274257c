/*
 * Lists the two chart styles that a ChartBlock can take, each serialized under its lowercase name.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
enum class ChartKind {
    @SerialName("sparkline") SPARKLINE,
    @SerialName("bar") BAR,
}
