/*
 * Carries a serializable token request in which call_type defaults to EMBEDDED when not given.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class TokenRequest(
    val app_user_id: String,
    val call_type: String = "EMBEDDED"
)
