/*
 * Declares a price card block whose serial name is "price".
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to their defaults: current becomes empty and the others null, while action
 * goes through CardActionSerializer.
 */
@Serializable
@SerialName("price")
@EmbedInternalApi
public data class PriceBlock(
    val current: String = "",
    val original: String? = null,
    val discountLabel: String? = null,
    val note: String? = null,
    @Serializable(with = CardActionSerializer::class)
    val action: CardAction? = null,
) : CardBlock
