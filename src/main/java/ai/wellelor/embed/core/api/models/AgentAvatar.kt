/*
 * Serializable model carrying an agent's avatar type, URL and image strings.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null, so payloads that omit any key still decode.
 */
@Serializable
data class AgentAvatar(
    @SerialName("avatarType")
    val avatarType: String?=null,
    @SerialName("avatarUrl")
    val avatarUrl: String?=null,
    @SerialName("avatarImage")
    val avatarImage: String?=null
)
