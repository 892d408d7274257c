package ai.wellelor.embed.android.intelligence

/** Settle time after a scroll, in milliseconds. */
internal const val SCROLL_SETTLE_MS = 120L
/** Tick granularity of the scroll-settle poll, in milliseconds. */
internal const val SCROLL_SETTLE_TICK_MS = 60L
/** Hard cap: at most this many [SCROLL_SETTLE_TICK_MS] ticks per settle. */
internal const val SCROLL_SETTLE_MAX_TICKS = 12
/** Consecutive ticks without movement required to consider the tree settled. */
internal const val SCROLL_SETTLE_NOMOVE_TICKS = 5
/** Cap on a single `scrollBy`, as a fraction of the viewport. */
internal const val ANDROID_SCROLLBY_CAP_FRACTION = 0.8
