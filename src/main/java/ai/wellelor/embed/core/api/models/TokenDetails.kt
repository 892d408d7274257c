/*
 * Describes a serializable token payload where every field except token has a default, so input
 * that lacks those fields still decodes.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenDetails(
    val token: String,
    val expiresAt: Long = 0L,
    val apiKey: String = "",
    @SerialName("server_url") val serverUrl: String = "",
    val config: Map<String, String> = emptyMap()
)
