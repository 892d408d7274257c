/*
 * Defines the fully resolved action configuration and the built-in values used both as its
 * starting state and as the fallback for each field. ResolvedActionConfig groups one set of flags,
 * gradient colors and effect timings. DEFAULT_ACTION_CONFIG fills every field. Its three gradient
 * lists are also declared as public top-level values of their own. ActionConfigResolver reads the
 * matching default here whenever a backend value is missing or rejected, so any change to these
 * values changes what an incomplete backend payload resolves to.
 */
package ai.wellelor.embed.core.intelligence.config

/**
 * The fully-resolved config. [ActionConfigStore] always holds one of these
 * (starting from [DEFAULT_ACTION_CONFIG]; replaced by a resolved backend
 * payload — see [ActionConfigResolver]).
 */
data class ResolvedActionConfig(
    val flags: ActionFlags,
    val colors: ActionColors,
    val effects: ActionEffects,
)

/**
 * Five "#"-prefixed hex stops arranged symmetrically: the first matches the fifth and the second
 * matches the fourth, so the sequence ends on the colour it starts with.
 */
val DEFAULT_ACTIVE_BORDER_GRADIENT: List<String> = listOf(
    "#7C4DFF",
    "#448AFF",
    "#18FFFF",
    "#448AFF",
    "#7C4DFF",
)

/**
 * Five stops, with no repeated first/last stop, unlike the other two defaults. The resolver
 * substitutes this whole list when the backend highlightGradient is absent, is not an array, or
 * contains no usable string.
 */
val DEFAULT_HIGHLIGHT_GRADIENT: List<String> = listOf(
    "#46c635",
    "#7e65c9",
    "#b85050",
    "#39b968ea",
    "#c3b654",
)

/**
 * Six stops, where the sixth repeats the first. Any edit that keeps the closing stop equal to the
 * opening one preserves that property.
 */
val DEFAULT_AWAKENING_GRADIENT: List<String> = listOf(
    "#60A5FA",
    "#A78BFA",
    "#F472B6",
    "#FB923C",
    "#34D399",
    "#60A5FA",
)

/** Built-in config used until a backend config is applied, and as per-field fallback. */
val DEFAULT_ACTION_CONFIG: ResolvedActionConfig = ResolvedActionConfig(
    flags = ActionFlags(
        actionIntelligence = true,
        awakeningEffect = true,
        activeBorderGlow = true,
        highlighting = true,
        syntheticDispatch = true,
        clickTracking = true,
        reanimated = true,
        localCache = true,
        cacheSync = true,
        sessionScreenshotCapture = false,
        passiveScreenshotCapture = false,
    ),
    colors = ActionColors(
        activeBorderGradient = DEFAULT_ACTIVE_BORDER_GRADIENT,
        highlightGradient = DEFAULT_HIGHLIGHT_GRADIENT,
        awakeningGradient = DEFAULT_AWAKENING_GRADIENT,
    ),
    effects = ActionEffects(
        highlight = HighlightEffect(
            loopMs = 6000.0,
            breathMs = 1600.0,
            defaultDurationMs = 2200.0,
            minVisible = 0.6,
            safePad = 8.0,
            stroke = 2.5,
            cornerRadius = 5.0,
            shimmerWidth = 40.0,
            shimmerHeight = 3.0,
        ),
        activeBorder = ActiveBorderEffect(
            baseDepth = 8.0,
            bloomDepth = 15.0,
            fadeInMs = 320.0,
            fadeOutMs = 500.0,
            postHoldMs = 3000.0,
            watchdogMs = 30000.0,
            pulseHalfMs = 680.0,
            solidAlpha = 0.95,
        ),
        awakening = AwakeningEffect(
            forwardMs = 2000.0,
            reverseMs = 700.0,
            rimSpinMs = 1800.0,
            deferredExpandMs = 1900.0,
            orbSize = 60.0,
        ),
        fab = FabAnimation(
            breathingMs = 1000.0,
            breathingScale = 1.08,
            expandMs = 240.0,
            inputSectionMs = 320.0,
        ),
    ),
)
