package ai.wellelor.embed.core.api.models

/**
 * Client-side result of one backend call; never sent or decoded on the wire.
 * data is set only on success, error only on failure.
 */
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null
)
