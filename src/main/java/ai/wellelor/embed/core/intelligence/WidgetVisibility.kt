package ai.wellelor.embed.core.intelligence

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Three-state screen allowlist resolution.
 *
 * Pure because it operates only on screen names ã no Activity,
 * no Compose, no Foundation state.
 *
 *  1. If [screen] is in [excludedScreens]   ã Hidden (excluded always wins, even if also in allowed)
 *  2. If both allowed AND group lists are empty ã Visible (no configuration ã show everywhere)
 *  3. If [screen] is in [allowedScreens] OR any [groupScreens] contains it ã Visible
 *  4. Otherwise ã Hidden (allowlist configured but [screen] isn't covered)
 *
 * Screen names are matched as exact-equal strings ã no prefix / glob semantics.
 */
@EmbedInternalApi
data class WidgetVisibility(
    /** True = the widget should be shown on the screen. */
    val visible: Boolean,
    /** True = the screen was specifically excluded (rather than just not allowlisted). */
    val isExcluded: Boolean,
)

@EmbedInternalApi
fun resolveWidgetVisibility(
    screen: String,
    excludedScreens: List<String>,
    allowedScreens: List<String>,
    groupScreens: List<List<String>>,
): WidgetVisibility {
    /**
     * Checked first so an excluded screen stays hidden even when it is also allowlisted.
     */
    if (excludedScreens.contains(screen))
        return WidgetVisibility(visible = false, isExcluded = true)

    /**
     * Groups holding only empty lists count as no configuration, so groupScreens = [[]] with no
     * allowed screens shows the widget everywhere.
     */
    val anyIncludes = allowedScreens.isNotEmpty() || groupScreens.any { it.isNotEmpty() }
    if (!anyIncludes)
        return WidgetVisibility(visible = true, isExcluded = false)

    val included = allowedScreens.contains(screen) || groupScreens.any { it.contains(screen) }
    return WidgetVisibility(visible = included, isExcluded = false)
}

/**
 * Decides whether an in-flight voice session continues to the [to] screen
 * or ends because the user has navigated outside the voice-session
 * continuity range.
 *
 * Three rules, in priority order:
 *  1. Same-screen self-transition ã session continues (true).
 *  2. The first continuous entry of [groups] that contains [from] is also the
 *     first continuous entry that contains [to] ã session continues (true).
 *     Only entries whose Boolean flag is true count as continuous.
 *  3. Otherwise ã session terminates (false). This is the default for
 *     navigation to/from a screen NOT in any continuous group.
 *
 * A longer voice-session lifetime is opted into by registering a
 * continuous [groups] entry covering both screens.
 */
@EmbedInternalApi
fun shouldPersistVoiceSessionAcrossTransition(
    from: String,
    to: String,
    groups: List<Pair<List<String>, Boolean>>,
): Boolean {
    // This is checked before groups, so a self-transition keeps the session even for a screen in
    // no continuous group.
    if (from == to) return true
    // Only the first continuous group that matches each screen is compared. With continuous groups
    // [A,B] then [B,C], moving from B to C ends the session, because B matches the first group and
    // C only the second.
    val fromIdx = groups.indexOfFirst { (screens, cont) -> cont && from in screens }
    if (fromIdx < 0) return false
    val toIdx = groups.indexOfFirst { (screens, cont) -> cont && to in screens }
    return toIdx >= 0 && fromIdx == toIdx
}
