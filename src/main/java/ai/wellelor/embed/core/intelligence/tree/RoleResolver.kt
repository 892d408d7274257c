package ai.wellelor.embed.core.intelligence.tree

/**
 * Role resolution: accessibility role wins, then interactive shape, then unknown.
 */
public fun resolveRole(node: RawNode): NodeRole {
    // Matching ignores case. An unrecognized role does not return UNKNOWN; it falls through to the
    // shape checks below.
    node.accessibilityRole?.lowercase()?.let { id ->
        when (id) {
            "button" -> return NodeRole.BUTTON
            "link" -> return NodeRole.LINK
            "header", "heading" -> return NodeRole.HEADING
            "tab" -> return NodeRole.TAB
            "imagebutton", "image" -> return NodeRole.IMAGE
            "alert", "dialog" -> return NodeRole.MODAL
            "menuitem" -> return NodeRole.LISTITEM
            "checkbox" -> return NodeRole.CHECKBOX
            "radio" -> return NodeRole.RADIO
            "switch", "togglebutton" -> return NodeRole.SWITCH
            "adjustable" -> return NodeRole.SLIDER
            "list" -> return NodeRole.SCROLLABLE
            "toolbar", "tablist" -> return NodeRole.NAVIGATION
            "tooltip", "menu" -> return NodeRole.OVERLAY
            "search" -> return NodeRole.INPUT_FIELD
        }
    }
    when {
        // Order matters: editable and scrollable win over tappable, so a tappable text input stays
        // INPUT_FIELD.
        node.editable || node.kind == ComponentKind.TEXT_INPUT ->
            return NodeRole.INPUT_FIELD
        node.scrollable || node.kind == ComponentKind.SCROLL_VIEW ->
            return NodeRole.SCROLLABLE
        node.kind == ComponentKind.IMAGE ->
            return NodeRole.IMAGE
        // Must precede the plain tappable check: tappable with non-blank text becomes CARD,
        // without text BUTTON.
        !node.text.isNullOrBlank() && node.tappable ->
            return NodeRole.CARD
        node.tappable ->
            return NodeRole.BUTTON
        !node.text.isNullOrBlank() ->
            return NodeRole.TEXT
        else ->
            return NodeRole.UNKNOWN
    }
}

/**
 * Roles that mark a node as an interactive control.
 */
internal val CONTROL_ROLES: Set<NodeRole> = setOf(
    NodeRole.SWITCH,
    NodeRole.CHECKBOX,
    NodeRole.RADIO,
    NodeRole.SLIDER,
)

/** Container roles eligible for a role upgrade. */
internal val UPGRADEABLE_CONTAINER_ROLES: Set<NodeRole> = setOf(
    NodeRole.GROUP,
    NodeRole.ROW,
)

/**
 * Resolves the display text for a node: trimmed `text`, falling back to
 * `accessibilityLabel`, then an empty string.
 */
public fun displayText(node: RawNode): String {
    val t = node.text?.trim().orEmpty()
    // Whitespace-only text counts as missing, so the label is used; e.g. text "  " with label
    // "Save" gives "Save". Never null.
    return if (t.isNotEmpty()) t else node.accessibilityLabel?.trim().orEmpty()
}

/**
 * A node is effective if it carries any meaningful text, is interactive,
 * has an identifier, or a resolved role.
 */
public fun isEffective(node: RawNode, role: NodeRole): Boolean {
    if (displayText(node).isNotEmpty()) return true
    if (node.tappable || node.editable || node.scrollable) return true
    if (node.identifier != null || node.testID != null) return true
    if (role != NodeRole.UNKNOWN) return true
    return false
}

/**
 * Well-known actions inferred from interactive state.
 */
public fun wellKnownActions(node: RawNode): List<WireAction> =
    buildList {
        // Scrollable nodes always get all three scroll actions; the order is tap, scroll actions,
        // then set text.
        if (node.tappable) add(WireAction.TAP)
        if (node.scrollable) {
            add(WireAction.SCROLL_UP)
            add(WireAction.SCROLL_DOWN)
            add(WireAction.SHOW_ON_SCREEN)
        }
        if (node.editable) add(WireAction.SET_TEXT)
    }
