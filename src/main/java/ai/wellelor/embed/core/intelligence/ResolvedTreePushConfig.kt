/*
 * Holds four millisecond timings as Long values: dedup, settle, refresh, capture.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedTreePushConfig(
    val dedupWindowMs: Long,
    val scrollSettleDebounceMs: Long,
    val postActionRefreshDelayMs: Long,
    val captureDelayAfterChangeMs: Long
)
