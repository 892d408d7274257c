package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fallback for `"unknown"` action discriminators.
 */
@Serializable
@SerialName("unknown")
@EmbedInternalApi
internal data class UnknownAction(
    override val label: String = "",
    override val style: ActionStyle = ActionStyle.GHOST,
) : CardAction
