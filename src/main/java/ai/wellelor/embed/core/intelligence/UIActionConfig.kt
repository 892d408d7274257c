package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Groups the optional settings for UI actions: highlight, tree push, triggers, serializer,
// actions, data channel and UI action effect. Each one defaults to null when absent.
@Serializable
data class UIActionConfig(
    val highlight: HighlightConfig? = null,
    val treePush: TreePushConfig? = null,
    val triggers: TriggersConfig? = null,
    val serializer: SerializerConfig? = null,
    val actions: ActionsConfig? = null,
    val dataChannel: DataChannelConfig? = null,
    val uiActionEffect: UIActionEffectConfig? = null,
) {
    /**
     * Every action defaults to null, so a payload may omit any key; scrollToFind is a bare flag,
     * not a config object.
     */
    @Serializable
    data class ActionsConfig(

        @SerialName("scrollTo")
        val scrollTo: ScrollToConfig? = null,

        @SerialName("scrollAndHighlight")
        val scrollAndHighlight: ScrollAndHighlightConfig? = null,

        @SerialName("navigate")
        val navigate: NavigateConfig? = null,

        @SerialName("click")
        val click: ClickConfig? = null,

        @SerialName("focus")
        val focus: FocusConfig? = null,

        @SerialName("fill")
        val fill: FillConfig? = null,

        @SerialName("clear")
        val clear: ClearConfig? = null,

        @SerialName("select")
        val select: SelectConfig? = null,

        @SerialName("scrollToFind")
        val scrollToFind: Boolean? = null
    )

    @Serializable
    data class ClickConfig(
        val scrollAlignment: String? = null
    )

    @Serializable
    data class ClearConfig(
        val scrollAlignment: String? = null
    )

    @Serializable
    data class DataChannelConfig(
        val maxSendAttempts: Int? = null,
        val retryBackoffBaseMs: Long? = null
    )

    // Per-action-type scroll alignment overrides
    @Serializable
    data class FillConfig(
        /** Scroll alignment for fill actions. */
        val scrollAlignment: String? = null
    )

    /**
     * scrollAlignment defaults to null, so serialized input may leave it out.
     */
    @Serializable
    data class FocusConfig(
        /** Scroll alignment for focus actions. */
        val scrollAlignment: String? = null
    )

    // Highlight timing, border, padding and animation settings; every field is optional.
    @Serializable
    data class HighlightConfig(
        val entryDurationMs: Long? = null,
        val exitDurationMs: Long? = null,
        val borderColor: String? = null,
        val paddingPx: Int? = null,
        val exitAnimationType: String? = null,
        val entryAnimationType: String? = null
    )

    /**
     * Every field in these configs defaults to null, so input missing a key still decodes.
     */
    @Serializable
    data class NavigateConfig(
        val scrollAlignment: String? = null
    )

    @Serializable
    data class ScrollToConfig(
        val scrollAlignment: String? = null
    )
    @Serializable
    data class ScrollAndHighlightConfig(
        val scrollAlignment: String? = null,
        val scrollToHighlightDelayMs: Long? = null
    )

    @Serializable
    data class SelectConfig(
        val matchStrategy: String? = null,
    )

    /**
     * Every field defaults to null, so payloads that omit a key still decode, leaving it unset.
     */
    @Serializable
    data class SerializerConfig(
        val maxNodes: Int? = null,
        val maxTextLength: Int? = null,
        val includeOffScreenNodes: Boolean? = null
    )

    /**
     * Tree-push capture timing knobs. All fields are nullable and default to
     * null when unset, so partial overrides are possible (e.g. set just
     * `scrollSettleDebounceMs`).
     */
    @Serializable
    data class TreePushConfig(
        val dedupWindowMs: Long? = null,
        val scrollSettleDebounceMs: Long? = null,
        val postActionRefreshDelayMs: Long? = null,
        val captureDelayAfterChangeMs: Long? = null
    )

    /**
     * An omitted trigger flag decodes as null.
     */
    @Serializable
    data class TriggersConfig(
        val onAgentConnect: Boolean? = null,
        val onRouteChange: Boolean? = null,
        val onScrollSettle: Boolean? = null,
        val afterAction: Boolean? = null,
    )

    // Optional visual effect settings; every field may be absent and then stays null.
    @Serializable
    data class UIActionEffectConfig(
        val enabled: Boolean? = null,
        val durationMs: Long? = null,
        val fadeOutMs: Long? = null,
        val intensity: Float? = null,
        val blurRadiusDp: Int? = null,
        val bandWidthDp: Int? = null,
        val gradientColors: List<String>? = null,
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Resolved (non-nullable) defaults
// ─────────────────────────────────────────────────────────────────────────────

val DEFAULT_UI_ACTION_CONFIG: ResolvedUIActionConfig = ResolvedUIActionConfig(
    highlight = ResolvedHighlightConfig(
        entryDurationMs = 700L,
        exitDurationMs = 450L,
        borderColor = "#4CAF50",
        paddingPx = 6,
        entryAnimationType = "none",
        exitAnimationType = "reverseExpand",
    ),
    treePush = ResolvedTreePushConfig(
        dedupWindowMs = 2_000L,
        scrollSettleDebounceMs = 250L,
        postActionRefreshDelayMs = 600L,
        captureDelayAfterChangeMs = 300L,
    ),
    triggers = ResolvedTriggersConfig(
        onAgentConnect = true,
        onRouteChange = true,
        onScrollSettle = true,
        afterAction = true,
    ),
    serializer = ResolvedSerializerConfig(
        maxNodes = 150,
        maxTextLength = 60,
        includeOffScreenNodes = true,
    ),
    actions = ResolvedActionsConfig(
        scrollTo = ResolvedScrollToConfig(scrollAlignment = "center"),
        scrollAndHighlight = ResolvedScrollAndHighlightConfig(
            scrollAlignment = "center",
            scrollToHighlightDelayMs = 700L,
        ),
        navigate = ResolvedNavigateConfig(scrollAlignment = "center"),
        click = ResolvedClickConfig(scrollAlignment = "center"),
        focus = ResolvedFocusConfig(scrollAlignment = "nearest"),
        fill = ResolvedFillConfig(scrollAlignment = "nearest"),
        clear = ResolvedClearConfig(scrollAlignment = "nearest"),
        select = ResolvedSelectConfig(matchStrategy = "cascade"),
        scrollToFind = true,
    ),
    dataChannel = ResolvedDataChannelConfig(
        maxSendAttempts = 3,
        retryBackoffBaseMs = 200L,
    ),
    uiActionEffect = ResolvedUIActionEffectConfig(
        enabled = true,
        durationMs = 5_000L,
        fadeOutMs = 600L,
        intensity = 1.0f,
        blurRadiusDp = 8,
        bandWidthDp = 10,
        gradientColors = listOf("#3B82F6", "#A855F7", "#EC4899", "#F97316", "#EC4899", "#A855F7", "#3B82F6"),
    ),
)

// Shared manager instance
val uiActionConfig: UIActionConfigManager = UIActionConfigManager()

// ─────────────────────────────────────────────────────────────────────────────
// Merge: base.mergedWith(provided) → fully resolved config
// ─────────────────────────────────────────────────────────────────────────────

fun ResolvedUIActionConfig.mergedWith(p: UIActionConfig): ResolvedUIActionConfig = copy(
    highlight = this.highlight.mergedWith(p.highlight),
    treePush = this.treePush.mergedWith(p.treePush),
    triggers = this.triggers.mergedWith(p.triggers),
    serializer = this.serializer.mergedWith(p.serializer),
    actions = this.actions.mergedWith(p.actions),
    dataChannel = this.dataChannel.mergedWith(p.dataChannel),
    uiActionEffect = this.uiActionEffect.mergedWith(p.uiActionEffect),
)

/**
 * A null section keeps the whole base section. A non-null section overrides only its non-null
 * fields: passing just borderColor keeps entryDurationMs at 700 and paddingPx at 6.
 */
private fun ResolvedHighlightConfig.mergedWith(p: UIActionConfig.HighlightConfig?): ResolvedHighlightConfig {
    if (p == null) return this
    return copy(
        entryDurationMs = p.entryDurationMs ?: entryDurationMs,
        exitDurationMs = p.exitDurationMs ?: exitDurationMs,
        borderColor = p.borderColor ?: borderColor,
        paddingPx = p.paddingPx ?: paddingPx,
        entryAnimationType = p.entryAnimationType ?: entryAnimationType,
        exitAnimationType = p.exitAnimationType ?: exitAnimationType,
    )
}

/**
 * Values are taken as given. Supplying only dedupWindowMs keeps the other three delays at 250, 600
 * and 300 ms.
 */
private fun ResolvedTreePushConfig.mergedWith(p: UIActionConfig.TreePushConfig?): ResolvedTreePushConfig {
    if (p == null) return this
    return copy(
        dedupWindowMs = p.dedupWindowMs ?: dedupWindowMs,
        scrollSettleDebounceMs = p.scrollSettleDebounceMs ?: scrollSettleDebounceMs,
        postActionRefreshDelayMs = p.postActionRefreshDelayMs ?: postActionRefreshDelayMs,
        captureDelayAfterChangeMs = p.captureDelayAfterChangeMs ?: captureDelayAfterChangeMs,
    )
}

/**
 * A provided false turns a trigger off. Only null falls back to the base, so false and absent are
 * not the same.
 */
private fun ResolvedTriggersConfig.mergedWith(p: UIActionConfig.TriggersConfig?): ResolvedTriggersConfig {
    if (p == null) return this
    return copy(
        onAgentConnect = p.onAgentConnect ?: onAgentConnect,
        onRouteChange = p.onRouteChange ?: onRouteChange,
        onScrollSettle = p.onScrollSettle ?: onScrollSettle,
        afterAction = p.afterAction ?: afterAction,
    )
}

/**
 * Supplying only maxNodes = 300 leaves maxTextLength at 60 and includeOffScreenNodes true.
 */
private fun ResolvedSerializerConfig.mergedWith(p: UIActionConfig.SerializerConfig?): ResolvedSerializerConfig {
    if (p == null) return this
    return copy(
        maxNodes = p.maxNodes ?: maxNodes,
        maxTextLength = p.maxTextLength ?: maxTextLength,
        includeOffScreenNodes = p.includeOffScreenNodes ?: includeOffScreenNodes,
    )
}

/**
 * Each action is merged on its own. A null action entry, or a null field inside one, keeps the
 * base value, so overriding only click alignment leaves focus at "nearest".
 */
private fun ResolvedActionsConfig.mergedWith(p: UIActionConfig.ActionsConfig?): ResolvedActionsConfig {
    if (p == null) return this
    return copy(
        scrollTo = this.scrollTo.copy(
            scrollAlignment = p.scrollTo?.scrollAlignment ?: this.scrollTo.scrollAlignment,
        ),
        scrollAndHighlight = this.scrollAndHighlight.copy(
            scrollAlignment = p.scrollAndHighlight?.scrollAlignment ?: this.scrollAndHighlight.scrollAlignment,
            scrollToHighlightDelayMs = p.scrollAndHighlight?.scrollToHighlightDelayMs ?: this.scrollAndHighlight.scrollToHighlightDelayMs,
        ),
        navigate = this.navigate.copy(
            scrollAlignment = p.navigate?.scrollAlignment ?: this.navigate.scrollAlignment,
        ),
        click = this.click.copy(
            scrollAlignment = p.click?.scrollAlignment ?: this.click.scrollAlignment,
        ),
        focus = this.focus.copy(
            scrollAlignment = p.focus?.scrollAlignment ?: this.focus.scrollAlignment,
        ),
        fill = this.fill.copy(
            scrollAlignment = p.fill?.scrollAlignment ?: this.fill.scrollAlignment,
        ),
        clear = this.clear.copy(
            scrollAlignment = p.clear?.scrollAlignment ?: this.clear.scrollAlignment,
        ),
        select = this.select.copy(
            matchStrategy = p.select?.matchStrategy ?: this.select.matchStrategy,
        ),
        scrollToFind = p.scrollToFind ?: this.scrollToFind,
    )
}

/**
 * Supplying only retryBackoffBaseMs keeps maxSendAttempts at 3.
 */
private fun ResolvedDataChannelConfig.mergedWith(p: UIActionConfig.DataChannelConfig?): ResolvedDataChannelConfig {
    if (p == null) return this
    return copy(
        maxSendAttempts = p.maxSendAttempts ?: maxSendAttempts,
        retryBackoffBaseMs = p.retryBackoffBaseMs ?: retryBackoffBaseMs,
    )
}

/**
 * Every non-null field replaces the base outright. gradientColors is swapped as a whole list, not
 * merged stop by stop, so an empty list replaces all seven default stops.
 */
private fun ResolvedUIActionEffectConfig.mergedWith(p: UIActionConfig.UIActionEffectConfig?): ResolvedUIActionEffectConfig {
    if (p == null) return this
    return copy(
        enabled = p.enabled ?: enabled,
        durationMs = p.durationMs ?: durationMs,
        fadeOutMs = p.fadeOutMs ?: fadeOutMs,
        intensity = p.intensity ?: intensity,
        blurRadiusDp = p.blurRadiusDp ?: blurRadiusDp,
        bandWidthDp = p.bandWidthDp ?: bandWidthDp,
        gradientColors = p.gradientColors ?: gradientColors,
    )
}
