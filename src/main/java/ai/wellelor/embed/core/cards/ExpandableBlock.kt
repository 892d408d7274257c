/*
 * Models a card block that groups nested child blocks under a title and optional subtitle,
 * collapsed unless expanded is set.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under serial name "expandable"; each child block goes through CardBlockSerializer.
 */
@Serializable
@SerialName("expandable")
@EmbedInternalApi
data class ExpandableBlock(
    val title: String = "",
    val subtitle: String? = null,
    val expanded: Boolean = false,
    val blocks: List<@Serializable(with = CardBlockSerializer::class) CardBlock> = emptyList(),
) : CardBlock
