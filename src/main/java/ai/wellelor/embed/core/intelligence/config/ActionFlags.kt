/*
 * Holds one resolved on/off value per action feature, which ResolvedActionConfig.isEnabled reads
 * field by field for each ActionFeature.
 */
package ai.wellelor.embed.core.intelligence.config

/**
 * No field has a default, so callers must supply every flag; per-feature defaults are kept on
 * ActionFeature.defaultValue.
 */
public data class ActionFlags(
    val actionIntelligence: Boolean,
    val awakeningEffect: Boolean,
    val activeBorderGlow: Boolean,
    val highlighting: Boolean,
    val syntheticDispatch: Boolean,
    val clickTracking: Boolean,
    val reanimated: Boolean,
    val localCache: Boolean,
    val cacheSync: Boolean,

    /** See [ActionFeature.SESSION_SCREENSHOT_CAPTURE]. */
    val sessionScreenshotCapture: Boolean,

    /** See [ActionFeature.PASSIVE_SCREENSHOT_CAPTURE]. */
    val passiveScreenshotCapture: Boolean,
)
