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
)
