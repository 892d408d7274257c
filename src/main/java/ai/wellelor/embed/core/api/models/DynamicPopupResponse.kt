/*
 * Holds an optional message decoded with kotlinx.serialization; if the key is absent, it stays
 * null.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class DynamicPopupResponse(
    val message: String? = null
)
