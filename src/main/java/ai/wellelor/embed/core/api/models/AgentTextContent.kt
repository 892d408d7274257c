/*
 * Serializable model carrying an agent's display name, type and button label text.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults on every property let payloads with missing keys decode.
 */
@Serializable
data class AgentTextContent(
    @SerialName("agentName")
    val agentName: String? = null,
    @SerialName("agentType")
    val agentType: String? = null,
    @SerialName("buttonText")
    val buttonText: String? = null
)
