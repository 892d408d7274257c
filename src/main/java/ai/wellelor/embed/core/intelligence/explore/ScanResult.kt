/*
 * Scan outcome: nullable result, nullable failure reason and the attempt count.
 */
package ai.wellelor.embed.core.intelligence.explore

data class ScanResult(
    val result: FindResult?, val reason: FindFailureReason?, val attempts: Int,
)
