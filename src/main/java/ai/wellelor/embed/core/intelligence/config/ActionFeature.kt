package ai.wellelor.embed.core.intelligence.config

/**
 * One togglable action-intelligence capability. [wireKey] is the key this
 * feature is known by on the wire, which is NOT always the same as this
 * enum's name — read the mapping, don't assume it.
 *
 * [defaultValue] is the feature's default state.
 */
public enum class ActionFeature(public val wireKey: String, public val defaultValue: Boolean) {
    /**
     * Adding a feature also needs an ActionFlags field and a branch in isEnabled, which will not
     * compile without one.
     */
    ACTION_INTELLIGENCE("actionIntelligence", true),
    AWAKENING_EFFECT("awakeningEffect", true),
    ACTIVE_BORDER_GLOW("activeBorderGlow", true),
    HIGHLIGHTING("highlighting", true),

    // `nativeBridge` on the wire maps to synthetic dispatch on this side.
    SYNTHETIC_DISPATCH("nativeBridge", true),

    CLICK_TRACKING("clickTracking", true),

    // NOT applicable natively — see [reanimatedIsNotApplicableOnNative].
    REANIMATED("reanimated", true),

    /**
     * Turning this off also makes isCacheSyncEnabled false, whatever CACHE_SYNC holds.
     */
    LOCAL_CACHE("localCache", true),

    // `cacheSync` is itself gated by LOCAL_CACHE (if the cache doesn't exist
    // there's nothing to sync) — see `isCacheSyncEnabled` in ActionGates.kt.
    CACHE_SYNC("cacheSync", true),

    // Screenshot-capture features, default OFF.
    SESSION_SCREENSHOT_CAPTURE("sessionScreenshotCapture", false),

    /**
     * The screenshot features are the only ones that default to off.
     */
    PASSIVE_SCREENSHOT_CAPTURE("passiveScreenshotCapture", false),
}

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
