package ai.wellelor.embed.core.intelligence.ui

/**
 * Active-border timing constants. The post-goal hold delays a non-forced fade-out; the watchdog
 * prevents the overlay from staying mounted indefinitely.
 */

/** Hidden post-goal hold before a non-forced fade-out. */
internal const val ACTIVE_BORDER_POST_HOLD_MS = 3_000L

/** Slack for the engine to report its fade-out completion; the settle normally arrives first. */
internal const val ACTIVE_BORDER_WATCHDOG_MS = 30_000L
