package ai.wellelor.embed.android

import ai.wellelor.embed.android.ui.EmbedButtonInset

/**
 * Timer-based visibility for a set of navigation routes (any order) inside one flow.
 */
data class EmbedButtonGroupConfig(
    val id: String,
    /** Route names for this group. */
    val screens: List<String>,
    val continuity: EmbedButtonContinuity = EmbedButtonContinuity.PER_SCREEN,
    val inset: EmbedButtonInset? = null,
    /** Show delay in ms for this group. */
    val delayMs: Long = 0L,
    val delayPolicy: EmbedButtonDelayPolicy = EmbedButtonDelayPolicy.PER_SCREEN,
)
