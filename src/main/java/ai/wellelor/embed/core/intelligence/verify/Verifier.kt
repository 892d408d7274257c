package ai.wellelor.embed.core.intelligence.verify

import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.protocol.Evidence
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import kotlin.math.abs

/**
 * Post-action verifier. [verify] compares the before and after snapshots for the action just
 * performed and returns a [VerifyResult] describing observable evidence of change.
 *
 * Identity resolution:
 *  1. Look the node up in [VerifyInput.after] by its stable id.
 *  2. If gone, re-find it by [VerifyInput.target] (or, failing that, by the before bounds).
 *
 * Evidence collected (then scored by [ActionFamily]):
 *  - [Evidence.ROUTE_CHANGED]:      before.screen != after.screen.
 *  - [Evidence.NODE_APPEARED]:      an after node's stable id was absent before.
 *  - [Evidence.NODE_DISAPPEARED]:   the before node could not be re-resolved.
 *  - [Evidence.BOUNDS_MOVED]:       an edge moved by more than [boundsMovedPx] px.
 *  - [Evidence.TEXT_CHANGED]:       normalized text changed.
 *  - [Evidence.NO_OBSERVABLE_EFFECT]: nothing above fired.
 *
 * Failure is `verified == false` with a specific [VerifyResult.reason], never a crash.
 *
 * Actions in the [TRUSTED][ActionFamily.TRUSTED] family are reported as verified; when such an
 * action is not one of the known trusted verbs, [onUnrecognisedAction] (if set) is fired first.
 */
class Verifier(
    private val find: (UiSnapshot, FindTarget) -> UiNode?,
    private val boundsMovedPx: Float = BOUNDS_MOVED_PX,
    private val onUnrecognisedAction: ((action: String) -> Unit)? = null,
) {

    /**
     * Convenience for an [Explorer]-backed verifier:
     * `Verifier(explorer)` replaces `Verifier { snap, target -> explorer.find(snap, target)?.node }`.
     */
    constructor(
        explorer: Explorer,
        boundsMovedPx: Float = BOUNDS_MOVED_PX,
        onUnrecognisedAction: ((action: String) -> Unit)? = null,
    ) : this({ snap, target -> explorer.find(snap, target)?.node }, boundsMovedPx, onUnrecognisedAction)

    fun verify(input: VerifyInput): VerifyResult {
        val resolved = resolveAfter(input)
        val evidence = collectEvidence(input, resolved)
        // The failure reason uses this lowercased name, e.g. "Click" yields
        // click_had_no_observable_effect; the family lookup ignores case too.
        val normalised = input.action.lowercase()
        return when (actionFamilyOf(input.action)) {
            ActionFamily.TAP -> {
                // TAP must include NODE_APPEARED, ROUTE_CHANGED, BOUNDS_MOVED, NODE_DISAPPEARED,
                // or TEXT_CHANGED; NO_OBSERVABLE_EFFECT alone is a failure.
                val observable = evidence.filter { it != Evidence.NO_OBSERVABLE_EFFECT }
                // NO_OBSERVABLE_EFFECT is only added to an otherwise empty list, so this holds
                // exactly when nothing changed.
                if (observable.isEmpty()) {
                    VerifyResult(
                        success = false,
                        evidence = evidence,
                        failureReason = VerifyFailureReasons.noObservableEffect(normalised),
                    )
                } else VerifyResult(success = true, evidence = evidence)
            }
            ActionFamily.TEXT -> {
                // TEXT requires the expected text contained (case-insensitively) in the resolved
                // after-action node's value, or its text when it has no value.
                val expected = (input.expectedText ?: "").lowercase()
                // A node that could not be re-resolved reads as empty text, so the check fails.
                val afterValue = (resolved?.let { it.value ?: it.text } ?: "").lowercase()
                // A missing or empty expected text never verifies, though every string contains
                // the empty string.
                if (expected.isNotEmpty() && afterValue.contains(expected)) {
                    VerifyResult(success = true, evidence = evidence)
                } else {
                    VerifyResult(
                        success = false,
                        evidence = evidence,
                        failureReason = VerifyFailureReasons.SET_TEXT_NOT_APPLIED,
                    )
                }
            }
            ActionFamily.SCROLL -> {
                // Scrolling is successful once the target is present and visible.
                val visible = resolved?.visible == true
                if (visible) VerifyResult(success = true, evidence = evidence)
                else {
                    VerifyResult(
                        success = false,
                        evidence = evidence,
                        failureReason = VerifyFailureReasons.TARGET_STILL_OFFSCREEN,
                    )
                }
            }
            ActionFamily.TRUSTED -> {
                // Unfamiliar verb - fire the diagnostic hook.
                if (normalised !in LEGITIMATELY_TRUSTED_VERBS) onUnrecognisedAction?.invoke(input.action)
                VerifyResult(success = true, evidence = evidence, failureReason = null)
            }
        }
    }

    private fun resolveAfter(input: VerifyInput): UiNode? {
        // 1. Stable id in the after snapshot.
        val byId = input.beforeNode?.let { input.after.byStableId(it.stableId) }
        if (byId != null) return byId
        // 2. Re-find by target query.
        input.target?.let { find(input.after, it)?.let { hit -> return hit } }
        // 3. Re-find by before bounds (the element may have moved).
        input.beforeNode?.bounds?.let { bounds ->
            find(input.after, FindTarget(bounds = bounds))?.let { hit -> return hit }
        }
        return null
    }

    private fun collectEvidence(input: VerifyInput, resolved: UiNode?): List<Evidence> {
        val evidence = mutableListOf<Evidence>()

        if (input.before.screen != input.after.screen) evidence += Evidence.ROUTE_CHANGED

        val before = input.beforeNode
        if (before != null) {
            // Disappearance is only judged when a before node is known.
            if (resolved == null) {
                evidence += Evidence.NODE_DISAPPEARED
            } else {
                // Missing bounds on either side never count as a move.
                if (boundsMoved(before.bounds, resolved.bounds, boundsMovedPx)) evidence += Evidence.BOUNDS_MOVED
                if (before.normalizedText != resolved.normalizedText) evidence += Evidence.TEXT_CHANGED
            }
        }

        // Any new id anywhere in the after snapshot counts, not just the target; ids removed
        // elsewhere are not recorded.
        val beforeIds = input.before.nodes.mapTo(HashSet()) { it.stableId }
        if (input.after.nodes.any { it.stableId !in beforeIds }) evidence += Evidence.NODE_APPEARED

        if (evidence.isEmpty()) evidence += Evidence.NO_OBSERVABLE_EFFECT
        return evidence
    }

}

/**
 * The verbs the verifier legitimately returns a default [TRUSTED][ActionFamily.TRUSTED] result for,
 * so [Verifier] does not fire its unrecognised-action hook for them.
 *
 * Every other action name that falls to [TRUSTED][ActionFamily.TRUSTED] fires the hook.
 */
internal val LEGITIMATELY_TRUSTED_VERBS: Set<String> =
    setOf("back", "highlight", "wait", "read_field", "find_candidates")

/** Default pixel threshold for "the element moved". */
const val BOUNDS_MOVED_PX = 4f

/** Map a raw action string to the family that drives the success check. */
fun actionFamilyOf(raw: String): ActionFamily = when (raw.lowercase()) {
    "tap", "click", "check", "select", "navigate" -> ActionFamily.TAP
    "set_text", "type" -> ActionFamily.TEXT
    "scroll_to", "scroll_and_highlight" -> ActionFamily.SCROLL
    else -> ActionFamily.TRUSTED
}

/** True once any bound edge moved more than [px] pixels; false if either bounds is missing. */
fun boundsMoved(a: Bounds?, b: Bounds?, px: Float = BOUNDS_MOVED_PX): Boolean {
    if (a == null || b == null) return false
    // The comparison is strict: with px = 4, an edge going from 100 to 104 is no move, but 105 is.
    return abs(a.left - b.left) > px ||
        abs(a.top - b.top) > px ||
        abs(a.right - b.right) > px ||
        abs(a.bottom - b.bottom) > px
}
