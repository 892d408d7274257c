package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Card action carrying an [event] name plus an optional [payload].
 */
@Serializable
@SerialName("custom_event")
@EmbedInternalApi
data class CustomEventAction(
    override val label: String = "",
    val event: String = "",
    val icon: String? = null,
    override val style: ActionStyle = ActionStyle.SECONDARY,
    val payload: JsonObject? = null,
) : CardAction
