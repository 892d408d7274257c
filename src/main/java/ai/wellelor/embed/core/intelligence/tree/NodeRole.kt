/*
 * Closed set of roles a node can be given, each tied to its lowercase wire string; toString
 * returns that string, so string templates and joins emit the wire form, not the enum name.
 */
package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Inferred node roles, each with its verbatim wire string.
 */
@EmbedInternalApi
public enum class NodeRole(public val wire: String) {
    BUTTON("button"),
    CARD("card"),
    INPUT_FIELD("input_field"),
    HEADING("heading"),
    TEXT("text"),
    LINK("link"),
    IMAGE("image"),
    LISTITEM("listitem"),
    ROW("row"),
    TAB("tab"),
    NAVIGATION("navigation"),
    GROUP("group"),
    SCROLLABLE("scrollable"),
    SWITCH("switch"),
    CHECKBOX("checkbox"),
    RADIO("radio"),
    SLIDER("slider"),
    FORM_FIELD("form_field"),
    SETTING_ROW("setting_row"),
    MODAL("modal"),
    OVERLAY("overlay"),
    UNKNOWN("unknown"),
    ;

    override fun toString(): String = wire

    public companion object {
        /**
         * Exact, case-sensitive match on the wire string; an unmatched or null input gives null,
         * not UNKNOWN.
         */
        public fun fromWire(s: String?): NodeRole? = entries.firstOrNull { it.wire == s }
    }
}
