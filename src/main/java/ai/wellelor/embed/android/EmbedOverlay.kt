package ai.wellelor.embed.android

import androidx.navigation.NavController

/**
 * Resolves the screen name to use when the overlay is first attached.
 *
 * Priority: [explicit] (non-null, non-blank) > [activityName] > `"unknown"`.
 */
internal fun resolveInitialScreen(explicit: String?, activityName: String?): String =
    explicit?.takeIf { it.isNotBlank() } ?: activityName ?: "unknown"

/**
 * Resolves the nav controller to attach. On a host handover the [incoming] controller is
 * taken even when null; otherwise [incoming] is used and falls back to [current].
 */
internal fun resolveAttachedNavController(
    current: NavController?,
    incoming: NavController?,
    isHandover: Boolean,
): NavController? = if (isHandover) incoming else (incoming ?: current)

/**
 * Resolves the screen name to attach, or `null` when none should be pushed: when the nav
 * controller owns naming, or outside a handover when [explicit] is null or blank. A handover
 * falls back to [resolveInitialScreen].
 */
internal fun resolveAttachedScreenName(
    explicit: String?,
    activityName: String?,
    isHandover: Boolean,
    navControllerOwnsNaming: Boolean,
): String? =
    when {
        // Checked first, so a nav controller that owns naming suppresses the screen name even
        // during a handover.
        navControllerOwnsNaming -> null
        // A handover always yields a non-null name. For example, explicit " " with activity "Main"
        // gives "Main".
        isHandover -> resolveInitialScreen(explicit, activityName)
        !explicit.isNullOrBlank() -> explicit
        else -> null
    }
