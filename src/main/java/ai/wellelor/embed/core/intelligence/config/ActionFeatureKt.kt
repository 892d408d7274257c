@file:JvmName("ActionFeatureKt")

package ai.wellelor.embed.core.intelligence.config

/** Reads the resolved flag backing [feature]. */
public fun ResolvedActionConfig.isEnabled(feature: ActionFeature): Boolean = when (feature) {
    // This has no else branch, so a new ActionFeature fails to compile until it is mapped here.
    // SYNTHETIC_DISPATCH reads syntheticDispatch.
    ActionFeature.ACTION_INTELLIGENCE -> flags.actionIntelligence
    ActionFeature.AWAKENING_EFFECT -> flags.awakeningEffect
    ActionFeature.ACTIVE_BORDER_GLOW -> flags.activeBorderGlow
    ActionFeature.HIGHLIGHTING -> flags.highlighting
    ActionFeature.SYNTHETIC_DISPATCH -> flags.syntheticDispatch
    ActionFeature.CLICK_TRACKING -> flags.clickTracking
    ActionFeature.REANIMATED -> flags.reanimated
    ActionFeature.LOCAL_CACHE -> flags.localCache
    ActionFeature.CACHE_SYNC -> flags.cacheSync
    ActionFeature.SESSION_SCREENSHOT_CAPTURE -> flags.sessionScreenshotCapture
    ActionFeature.PASSIVE_SCREENSHOT_CAPTURE -> flags.passiveScreenshotCapture
}
