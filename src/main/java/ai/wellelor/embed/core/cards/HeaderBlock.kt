package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Header section for a card — typically a title row with optional
 * icon/avatar, badge, and supporting subtitle/eyebrow text.
 */
@Serializable
@SerialName("header")
@EmbedInternalApi
public data class HeaderBlock(
    val eyebrow: String? = null,
    val title: String = "",
    val subtitle: String? = null,
    val icon: String? = null,
    val avatar: MediaRef? = null,
    val badge: Badge? = null,
) : CardBlock
