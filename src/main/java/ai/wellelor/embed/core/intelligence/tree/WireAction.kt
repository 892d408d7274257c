package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * The action vocabulary, each with its wire name. Any other name maps to null in [Companion.fromWire].
 */
@EmbedInternalApi
enum class WireAction(val wire: String) {
    TAP("tap"),
    LONG_PRESS("longPress"),
    SCROLL_UP("scrollUp"),
    SCROLL_DOWN("scrollDown"),
    SCROLL_LEFT("scrollLeft"),
    SCROLL_RIGHT("scrollRight"),
    SHOW_ON_SCREEN("showOnScreen"),
    SET_TEXT("setText");

    override fun toString(): String = wire

    companion object {
        /**
         * Exact, case-sensitive match; null or an unknown name yields null.
         */
        fun fromWire(s: String?): WireAction? = entries.firstOrNull { it.wire == s }
    }
}
