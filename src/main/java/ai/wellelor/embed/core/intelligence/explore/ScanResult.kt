package ai.wellelor.embed.core.intelligence.explore

/**
 * result and reason are both nullable; attempts counts the tries made.
 */
internal data class ScanResult(
    val result: FindResult?, val reason: FindFailureReason?, val attempts: Int,
)
