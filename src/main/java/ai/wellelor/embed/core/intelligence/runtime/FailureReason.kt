package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.explore.FindFailureReason

/**
 * Closed vocabulary of step failure reasons as an inline value class carrying its wire string.
 * Scan-produced reasons are mapped through [ofScan].
 */
@JvmInline
value class FailureReason(val wire: String) {

    /**
     * Equality is by wire string, so instances built in ofScan match the entries in TERMINAL_FIND.
     */
    companion object {
        val TARGET_NOT_FOUND = FailureReason("target_not_found")
        val TARGET_NOT_FOUND_AFTER_SCROLL = FailureReason("target_not_found_after_scroll")
        val STEP_TIMEOUT = FailureReason("step_timeout")
        val MISSION_TIMEOUT = FailureReason("mission_timeout")
        val CANCELLED = FailureReason("cancelled")
        val NOT_ATTEMPTED = FailureReason("not_attempted")
        val NATIVE_CALL_TIMEOUT = FailureReason("native_call_timeout")
        val EXECUTOR_FAILED = FailureReason("executor_failed")

        /** Find failure reasons that are treated as terminal. */
        val TERMINAL_FIND: Set<FailureReason> = setOf(
            TARGET_NOT_FOUND,
            TARGET_NOT_FOUND_AFTER_SCROLL,
            FailureReason("scroll_end_reached"),
            FailureReason("max_attempts_reached"),
            FailureReason("no_scroller"),
            FailureReason("empty_target"),
            FailureReason("capture_failed")
        )

        /**
         * Maps a [FindFailureReason] to a step failure reason. `null` is treated as not found.
         */
        fun ofScan(reason: FindFailureReason?): FailureReason = when (reason) {
            // A missing scan reason is reported as a plain not-found failure.
            null, FindFailureReason.NOT_FOUND -> TARGET_NOT_FOUND
            FindFailureReason.EMPTY_TARGET -> FailureReason("empty_target")
            FindFailureReason.CAPTURE_FAILED -> FailureReason("capture_failed")
            FindFailureReason.SCROLL_END_REACHED -> FailureReason("scroll_end_reached")
            FindFailureReason.MAX_ATTEMPTS_REACHED -> FailureReason("max_attempts_reached")
            FindFailureReason.NO_SCROLLER -> FailureReason("no_scroller")
            // Scan cancellation maps to CANCELLED, which is not in TERMINAL_FIND.
            FindFailureReason.CANCELLED -> CANCELLED
        }
    }
}
