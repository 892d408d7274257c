/*
 * Defines a serializable card block that holds an optional title, a layout choice and a list of
 * items.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any field missing from the input decodes to its default: no title, vertical layout and no items.
 */
@Serializable
@SerialName("list")
@EmbedInternalApi
public data class ListBlock(
    val title: String? = null,
    val layout: ListLayout = ListLayout.VERTICAL,
    val items: List<ListItem> = emptyList(),
) : CardBlock
