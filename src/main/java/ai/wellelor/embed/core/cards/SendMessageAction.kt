/*
 * Describes a card action for sending a message, serialized under the "send_message" type name
 * with an optional JSON payload.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so input holding only the type name decodes to empty text and PRIMARY
 * style.
 */
@EmbedInternalApi
@Serializable
@SerialName("send_message")
data class SendMessageAction(override val label: String = "", val message: String = "", val icon: String? = null, override val style: ActionStyle = ActionStyle.PRIMARY, val payload: JsonObject? = null) : CardAction
