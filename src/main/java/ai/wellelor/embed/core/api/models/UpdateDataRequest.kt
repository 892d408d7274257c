/*
 * Request body pairing an event key with optional string data.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.Serializable

/**
 * A missing data field decodes as an empty map.
 */
@Serializable
data class UpdateDataRequest(
    val eventKey: String,
    val data: Map<String, String> = emptyMap()
)
