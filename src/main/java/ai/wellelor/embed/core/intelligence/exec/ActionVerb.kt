package ai.wellelor.embed.core.intelligence.exec

/**
 * Typed action vocabulary: a sealed `when` replaces a string chain so a
 * forgotten branch is a compile error.
 */
sealed interface ActionVerb {
    /**
     * Tap is also what the parser returns for any unrecognised verb, so removing it breaks that
     * fallback.
     */
    data object Tap : ActionVerb                  // click/tap a candidate node
    data object Navigate : ActionVerb             // navigate-to (click a nav target)
    data object SetText : ActionVerb              // type into a field
    data object ScrollTo : ActionVerb             // scroll a target into view
    data object ScrollAndHighlight : ActionVerb   // scroll to a target, then highlight it
    data object Highlight : ActionVerb            // highlight a target on screen
    data object Back : ActionVerb                 // system BACK
    data object ReadField : ActionVerb            // read a field's value
    data object FindCandidates : ActionVerb       // list candidate nodes
    data object Wait : ActionVerb                 // explicit wait
    /**
     * Select and Check are parsed only from the "select" and "check" keys.
     */
    data object Select : ActionVerb               // select a list item
    data object Check : ActionVerb                // set a checkable's checked state
}
