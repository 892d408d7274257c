/*
 * Models a card block that lists actions and their layout.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each item uses CardActionSerializer, and absent fields decode to ROW and no items.
 */
@Serializable
@SerialName("actions")
@EmbedInternalApi
public data class ActionsBlock(
    val layout: ActionsLayout = ActionsLayout.ROW,
    val items: List<@Serializable(with = CardActionSerializer::class) CardAction> = emptyList(),
) : CardBlock
