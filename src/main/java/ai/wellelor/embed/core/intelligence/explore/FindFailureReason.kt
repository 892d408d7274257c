package ai.wellelor.embed.core.intelligence.explore

/**
 * The reason a find failed: [EMPTY_TARGET] when nothing was discriminative, [CAPTURE_FAILED]
 * when the capture itself failed, [NO_SCROLLER] when there was no container to scroll,
 * [SCROLL_END_REACHED] when scrolling reached the end of the content without a match,
 * [MAX_ATTEMPTS_REACHED] when the attempt budget ran out without a match, [CANCELLED] when
 * the operation was cancelled, and [NOT_FOUND] as the generic no-candidate outcome.
 */
enum class FindFailureReason {
    /**
     * Declaration order fixes ordinals, so reordering entries changes any ordinal-based comparison
     * or stored ordinal.
     */
    EMPTY_TARGET,
    CAPTURE_FAILED,
    SCROLL_END_REACHED,
    MAX_ATTEMPTS_REACHED,
    NO_SCROLLER,
    CANCELLED,
    NOT_FOUND,
}
