package ai.wellelor.embed.core.intelligence.verify

/**
 * Well-known [VerifyResult.reason] strings.
 *
 * Most are single canonical tokens, but the no-observable-effect reason is derived from the
 * action name (`<normalised_action>_had_no_observable_effect`).
 */
object VerifyFailureReasons {

    /** The text branch failure token. */
    const val SET_TEXT_NOT_APPLIED: String = "set_text_not_applied"

    /** The scroll-visibility branch failure token. */
    const val TARGET_STILL_OFFSCREEN: String = "target_still_offscreen"

    /**
     * `<normalised action>_had_no_observable_effect` - what the verifier emits when a
     * state-changing action produced no observable change.
     */
    fun noObservableEffect(normalisedAction: String): String =
        "${normalisedAction}_had_no_observable_effect"
}
