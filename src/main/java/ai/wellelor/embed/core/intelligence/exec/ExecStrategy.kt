/*
 * Names the step an executor reports in its result; ExecutorResult.toWire emits the constant's
 * wire string under "strategy", and ExecutorResult.fail uses NONE when no strategy is given.
 */
package ai.wellelor.embed.core.intelligence.exec

/**
 * The rung that produced a result, with stable wire strings.
 */
public enum class ExecStrategy(public val wire: String) {
    SEMANTIC_ON_CLICK("semantic_onclick"),
    ACCESSIBILITY_ACTION("accessibility_action"),
    GESTURE_INJECTION("gesture_injection"),
    ANCESTOR_CLIMB("ancestor_climb"),
    TAPPABLE_TWIN("tappable_twin"),
    HOST_REGISTERED("host_registered"),
    UI_CONTROL("uicontrol"),
    SEMANTIC_SET_TEXT("semantic_set_text"),
    RESPONDER_INSERT_TEXT("responder_insert_text"),
    SCROLL("scroll"),
    SCROLL_BY("scroll_by"),
    SHOW_ON_SCREEN("show_on_screen"),
    ACCESSIBILITY_SCROLL("accessibility_scroll"),
    NAV_POP("nav_pop"),
    SYSTEM_BACK("system_back"),
    DISMISS("dismiss"),
    ACCESSIBILITY_ESCAPE("accessibility_escape"),
    TAB_RESTORE("tab_restore"),
    HOST_ON_BACK("host_on_back"),
    SELECT_OPTION("select_option"),
    SET_CHECKED("set_checked"),
    HIGHLIGHT("highlight"),
    /**
     * The three wait entries drop the "wait_" prefix on the wire, so WAIT_DURATION serializes as
     * "duration".
     */
    WAIT_DURATION("duration"),
    WAIT_UNTIL_APPEARS("until_appears"),
    WAIT_UNTIL_DISAPPEARS("until_disappears"),
    READ_FIELD("read_field"),
    FIND_CANDIDATES("find_candidates"),
    READ_ONLY("read_only"),
    NONE("none"),
    ;

    /**
     * Returning wire makes string templates show the wire form, so "$SCROLL_BY" yields "scroll_by"
     * rather than the constant name.
     */
    override fun toString(): String = wire
}
