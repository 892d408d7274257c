package ai.wellelor.embed.core.intelligence.config

/** The single accessor every gate below uses: the current resolved config from the shared store. */
private fun flag(feature: ActionFeature): Boolean =
    actionConfigStore.current().isEnabled(feature)

/**
 * Each call reads actionConfigStore.current() afresh, so two calls can see different values if the
 * store changes between them.
 */
public fun isActionIntelligenceEnabled(): Boolean = flag(ActionFeature.ACTION_INTELLIGENCE)

public fun isAwakeningEnabled(): Boolean = flag(ActionFeature.AWAKENING_EFFECT)

public fun isHighlightingEnabled(): Boolean = flag(ActionFeature.HIGHLIGHTING)

public fun isActiveBorderGlowEnabled(): Boolean = flag(ActionFeature.ACTIVE_BORDER_GLOW)

public fun isClickTrackingEnabled(): Boolean = flag(ActionFeature.CLICK_TRACKING)

public fun isSyntheticDispatchEnabled(): Boolean = flag(ActionFeature.SYNTHETIC_DISPATCH)

/**
 * When this is false, isCacheSyncEnabled is false too. isEnabled(CACHE_SYNC) still returns the raw
 * flag.
 */
public fun isLocalCacheEnabled(): Boolean = flag(ActionFeature.LOCAL_CACHE)

/** Gated by [isLocalCacheEnabled]: a cache that doesn't exist has nothing to sync. */
public fun isCacheSyncEnabled(): Boolean =
    flag(ActionFeature.LOCAL_CACHE) && flag(ActionFeature.CACHE_SYNC)

/**
 * `reanimated` is a React Native runtime concern with no native equivalent:
 * native rendering decisions are controlled by the other `is*Enabled` gates
 * above, never by anything reanimated-related. Calling this always throws.
 */
public fun reanimatedIsNotApplicableOnNative(): Nothing =
    error("reanimated is an RN-runtime concern; see the KDoc on this function")
