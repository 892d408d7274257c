package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Component kinds the seed pass classifies, each with its verbatim wire string.
 */
@EmbedInternalApi
public enum class ComponentKind(public val wire: String) {
    PRESSABLE("Pressable"),
    TOUCHABLE("Touchable"),
    TEXT_INPUT("TextInput"),
    SCROLL_VIEW("ScrollView"),
    TEXT("Text"),
    IMAGE("Image"),
    VIEW("View"),
    UNKNOWN("Unknown"),
    ;

    /**
     * Returns the wire string, so string templates and concatenation emit it.
     */
    override fun toString(): String = wire

    public companion object {
        /**
         * Exact, case-sensitive match; null or an unmatched string gives null, not UNKNOWN.
         */
        public fun fromWire(s: String?): ComponentKind? = entries.firstOrNull { it.wire == s }
    }
}
