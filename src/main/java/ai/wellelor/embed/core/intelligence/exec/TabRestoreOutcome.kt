package ai.wellelor.embed.core.intelligence.exec

/** Outcome of one tab restore attempt. */
sealed interface TabRestoreOutcome {
    /** Landed back on the tab; [tabStableId] is its stable id. */
    data class Restored(val tabStableId: String) : TabRestoreOutcome

    /** There was no previous tab to re-open. */
    data object NoPreviousTab : TabRestoreOutcome

    /** Restoring did not apply, with its [reason]. */
    data class NotApplicable(val reason: String) : TabRestoreOutcome

    /** A step failed with [error]. */
    data class Failed(val error: ExecError) : TabRestoreOutcome
}
