package ai.wellelor.embed.core.intelligence.protocol

/**
 * The observable effect of a machine step as a closed enum; [wire] is the
 * value sent on the wire.
 */
public enum class Evidence(public val wire: String) {
    ROUTE_CHANGED("route_changed"),
    NODE_DISAPPEARED("node_disappeared"),
    BOUNDS_MOVED("bounds_moved"),
    TEXT_CHANGED("text_changed"),
    NODE_APPEARED("node_appeared"),

    // No categorized effect was observed.
    NO_OBSERVABLE_EFFECT("no_observable_effect"),
    ;

    /**
     * String templates and concatenation yield the wire value, not the enum name.
     */
    override fun toString(): String = wire

    public companion object {
        /**
         * Matching is exact and case-sensitive; a null or unknown value returns null.
         */
        public fun fromWire(s: String?): Evidence? = entries.firstOrNull { it.wire == s }
    }
}
