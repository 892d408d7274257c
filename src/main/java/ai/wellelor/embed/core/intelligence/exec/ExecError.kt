package ai.wellelor.embed.core.intelligence.exec

/** Stable `error` wire codes. These strings are the on-wire contract; do not rename. */
public enum class ExecError(public val wire: String) {
    /**
     * Wire strings are lowercase snake_case and are matched by value. Renaming a constant is
     * harmless, but changing a string breaks the contract.
     */
    TARGET_NOT_FOUND("target_not_found"),
    TARGET_NOT_FOUND_AFTER_SCROLL("target_not_found_after_scroll"),
    NODE_GONE("node_gone"),
    NOT_EDITABLE("not_editable"),
    TARGET_IS_SECURE("target_is_secure"),
    SET_TEXT_NOT_APPLIED("set_text_not_applied"),
    NO_SCROLLER("no_scroller"),
    NO_PREVIOUS_TAB("no_previous_tab"),

    /** The action is not supported for the target. */
    UNSUPPORTED("unsupported"),

    /** A handler threw an exception. */
    HANDLER_THREW("handler_threw"),

    /** Fallback ladder exhausted without a terminal result. */
    ALL_RUNGS_EXHAUSTED("all_rungs_exhausted"),

    /** The action was cooperatively cancelled before its next step. */
    CANCELLED("cancelled"),

    NATIVE_CALL_TIMEOUT("native_call_timeout"),
    WAIT_TIMEOUT("wait_timeout"),
    NO_SUCH_OPTION("no_such_option"),
    MIXED_NOT_EXPRESSIBLE("mixed_not_expressible"),
    ;

    /**
     * Interpolation and logs emit the wire code rather than the constant name; name still gives
     * the Kotlin identifier.
     */
    override fun toString(): String = wire
}
