/*
 * Holds one list entry's display data: text, optional media, badge, string prices, rating and
 * action.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, giving empty strings or
 * nulls.
 */
@EmbedInternalApi
@Serializable
public data class ListItem(
    public val id: String = "",
    public val title: String = "",
    public val subtitle: String? = null,
    public val media: MediaRef? = null,
    public val badge: Badge? = null,
    public val price: String? = null,
    public val originalPrice: String? = null,
    public val rating: Float? = null,
    public val trailing: String? = null,
    public val action: CardAction? = null,
)
