package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A group of pills / chips. */
@EmbedInternalApi
@Serializable
@SerialName("badges")
data class BadgesBlock(
    val items: List<Badge> = emptyList(),
) : CardBlock
