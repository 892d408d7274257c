package ai.wellelor.embed.android

import ai.wellelor.embed.android.ui.EmbedButtonInset

import kotlin.jvm.JvmOverloads

/**
 * Declarative visibility rules for the embed button.
 */
data class EmbedButtonVisibilityConfig @JvmOverloads constructor(
    /** Route names where the button may appear. */
    val allowedScreens: List<String> = emptyList(),
    val excludedScreens: List<String> = emptyList(),
    /** Global show delay in ms. */
    val showDelay: Long = 0L,
    val groups: List<EmbedButtonGroupConfig> = emptyList(),
    /** Default placement of the button. */
    val defaultInset: EmbedButtonInset? = null,
    /**
     * When visibility hides the button but the user is mid-call: if true, disconnect; if false, keep the call.
     */
    val endCallWhenHiddenByVisibility: Boolean = true,
) {
    /** The first group that lists [screen], or null. */
    internal fun groupOf(screen: String): EmbedButtonGroupConfig? = groups.firstOrNull { screen in it.screens }

    /**
     * How long the button waits before it shows on [screen], or null when these rules hide it
     * there. Excluded beats allowed; an empty allowed list allows every screen, and a group's
     * screens count as allowed. Entering a group starts its timer in [EmbedWidgetPlacement], whose
     * shown state the group's continuity and delay policy read.
     */
    internal fun showDelayOn(screen: String, nowMs: Long): Long? {
        if (screen in excludedScreens) return null
        val group = groupOf(screen)
        if (group == null && allowedScreens.isNotEmpty() && screen !in allowedScreens) return null
        val entering = group != null && EmbedWidgetPlacement.currentGroupId != group.id
        EmbedWidgetPlacement.currentGroupId = group?.id
        if (entering) EmbedWidgetPlacement.groupEnteredAtMs = nowMs
        // A screen the button is still shown on (a new composition of the same route) waits no more.
        if (EmbedWidgetPlacement.wasVisible && EmbedWidgetPlacement.wasVisibleOn == screen) return 0L
        if (group == null) return showDelay
        // What is left of the timer started when the user entered the group.
        val left = (group.delayMs - (nowMs - EmbedWidgetPlacement.groupEnteredAtMs)).coerceAtLeast(0L)
        return when {
            !entering && group.continuity == EmbedButtonContinuity.CONTINUOUS ->
                if (EmbedWidgetPlacement.wasVisible) 0L else left
            group.delayPolicy == EmbedButtonDelayPolicy.PER_SCREEN -> group.delayMs
            group.delayPolicy == EmbedButtonDelayPolicy.ONCE_PER_APP_SESSION &&
                group.id in EmbedWidgetPlacement.sessionShownGroups -> 0L
            else -> left
        }
    }
}
