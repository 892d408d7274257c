package ai.wellelor.embed.core.intelligence.explore

/** If both a known offset-before and after exist and are equal, definitely did not move. */
internal data class ScrollOutcome(val offsetBefore: Int?, val offsetAfter: Int?) {
    /**
     * A null on either side means unknown, so this is false without claiming the content moved.
     */
    val definitelyDidNotMove: Boolean
        get() = offsetBefore != null && offsetAfter != null && offsetBefore == offsetAfter
}
