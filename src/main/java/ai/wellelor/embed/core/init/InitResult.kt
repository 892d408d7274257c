/*
 * Pairs a success flag with an optional error message describing one outcome.
 */
package ai.wellelor.embed.core.init

/**
 * error defaults to null, so callers may pass only the flag.
 */
data class InitResult(
    val success: Boolean,
    val error: String? = null
)
