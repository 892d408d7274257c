package ai.wellelor.embed.core.intelligence.protocol

/**
 * What a find expects to locate on screen; [wire] is the value sent on the wire.
 */
public enum class FindKind(public val wire: String) {
    TAP("tap"),
    ACTION("action"),
    ARTICLE("article"),
    NAVIGATION("navigation"),
    INFO_QUERY("info_query"),
    PRESENCE_CHECK("presence_check"),
    ANY("any"),
    ;

    override fun toString(): String = wire

    public companion object {
        /**
         * Matching is exact and case-sensitive; a null or unrecognized value returns null rather
         * than ANY.
         */
        public fun fromWire(s: String?): FindKind? = entries.firstOrNull { it.wire == s }
    }
}
