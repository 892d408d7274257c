package ai.wellelor.embed.core.intelligence.exec

/**
 * Total typed parser for the action vocabulary. An unknown verb never throws:
 * it yields [ActionVerb.Tap] together with an [ExecDiagnostics.UnknownVerb].
 */
object ActionVerbParser {
    /**
     * Several keys share a verb ("click" and "tap" both give Tap), so this holds 14 keys for 12
     * verbs.
     */
    private val TABLE: Map<String, ActionVerb> = mapOf(
        "tap" to ActionVerb.Tap,
        "navigate" to ActionVerb.Navigate,
        "set_text" to ActionVerb.SetText,
        "scroll_to" to ActionVerb.ScrollTo,
        "scroll_and_highlight" to ActionVerb.ScrollAndHighlight,
        "highlight" to ActionVerb.Highlight,
        "back" to ActionVerb.Back,
        "read_field" to ActionVerb.ReadField,
        "find_candidates" to ActionVerb.FindCandidates,
        "wait" to ActionVerb.Wait,
        // Convenience aliases
        "click" to ActionVerb.Tap,
        "type" to ActionVerb.SetText,
        "select" to ActionVerb.Select,
        "check" to ActionVerb.Check,
    )

    /**
     * The recognised verb count. Raw count: aliases are included.
     */
    val verbCount: Int get() = TABLE.size

    /**
     * @return the verb and, when it was not recognised, an
     * [ExecDiagnostics.UnknownVerb]; the returned verb is then [ActionVerb.Tap].
     */
    fun parse(raw: String): Pair<ActionVerb, ExecDiagnostics?> {
        // Trimming and lowercasing lets " TAP " match "tap"; the diagnostic still gets the
        // untouched raw.
        val key = raw.trim().lowercase()
        TABLE[key]?.let { return it to null }
        // Blank or empty input also ends here as Tap.
        return ActionVerb.Tap to ExecDiagnostics.UnknownVerb(raw)
    }
}
