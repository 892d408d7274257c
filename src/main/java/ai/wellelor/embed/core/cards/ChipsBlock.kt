package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Card block holding a row of chips, serialized as `chips`. */
@Serializable
@SerialName("chips")
@EmbedInternalApi
public data class ChipsBlock(
    val items: List<Chip> = emptyList(),
) : CardBlock
