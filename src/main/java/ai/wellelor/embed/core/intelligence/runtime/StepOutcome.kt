package ai.wellelor.embed.core.intelligence.runtime

/**
 * Outcome of one step.
 */
sealed interface StepOutcome {
    /**
     * Succeeded is always true and Failed always false, so callers can branch without type checks;
     * only ofFind derives terminal.
     */
    val success: Boolean

    /** The step succeeded. */
    data object Succeeded : StepOutcome {
        override val success: Boolean = true
    }

    /** The step failed with [reason]; [terminal] marks a failure that is not retried. */
    data class Failed(val reason: FailureReason, val terminal: Boolean = false) : StepOutcome {
        override val success: Boolean = false
    }

    companion object {
        /** A find failure is terminal when its reason is in [FailureReason.TERMINAL_FIND]. */
        fun ofFind(reason: FailureReason): Failed =
            Failed(reason, reason in FailureReason.TERMINAL_FIND)
    }
}
