package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.Scroller
import ai.wellelor.embed.core.intelligence.tree.CheckedState

/** Test fake. Scriptable outcomes, observable calls, live value model, scripted staleness. */
class FakeActionDispatcher(
    private val capabilities: Set<DispatchCapability> = DispatchCapability.values().toSet(),
) : ActionDispatcher {

    /** Every recorded call in order: (method, rawId). */
    val calls: MutableList<Pair<String, String>> = mutableListOf()

    private val scripted = mutableMapOf<String, ArrayDeque<DispatchOutcome>>()
    private val values = mutableMapOf<String, String>()
    private val checkedStates = mutableMapOf<String, CheckedState>()

    /** Result returned by `isHitTestable`. */
    var hitTestable: Boolean = true
    var scroller: Scroller? = null

    /** When set, `readValue` returns this after the first successful `setText` call. */
    var valueAfterSetText: String? = null
    private var setTextRan = false

    /** Current generation; a ref whose generation differs is treated as gone. */
    var currentGeneration: Long = 1L

    /** Optional hook invoked at the **start** of each mutating call, before its action runs.
     *  The hook receives the method name. */
    var onCall: ((String) -> Unit)? = null

    fun script(method: String, vararg outcomes: DispatchOutcome) {
        // Appends to any outcomes already queued for the method instead of replacing them.
        scripted.getOrPut(method) { ArrayDeque() }.addAll(outcomes)
    }

    fun setValue(rawId: String, value: String) { values[rawId] = value }

    private fun next(method: String, ref: NodeRef): DispatchOutcome {
        // The hook and the call record run before the generation check, so calls on stale refs
        // still fire onCall and still show in calls.
        onCall?.invoke(method)
        calls += method to ref.rawId
        // A generation mismatch means the ref is from a superseded snapshot — the node is gone.
        if (ref.generation != currentGeneration) return DispatchOutcome.NodeGone
        // Scripted outcomes are consumed one per call in order; unscripted or exhausted methods
        // return Declined.
        return scripted[method]?.removeFirstOrNull() ?: DispatchOutcome.Declined
    }

    override fun supports(capability: DispatchCapability): Boolean = capability in capabilities
    override fun activate(ref: NodeRef): DispatchOutcome = next("activate", ref)
    override fun accessibilityActivate(ref: NodeRef): DispatchOutcome = next("accessibilityActivate", ref)
    override fun sendControlActions(ref: NodeRef): DispatchOutcome = next("sendControlActions", ref)
    override fun requestFocus(ref: NodeRef): DispatchOutcome = next("requestFocus", ref)

    override fun setText(ref: NodeRef, text: String): DispatchOutcome {
        val outcome = next("setText", ref)
        // Only an Ok outcome updates the value model; Declined, NodeGone and other outcomes leave
        // values untouched.
        if (outcome is DispatchOutcome.Ok) {
            values[ref.rawId] = text
            // Never reset, so after one successful setText the override applies to every later
            // readValue.
            setTextRan = true
        }
        return outcome
    }

    override fun readValue(ref: NodeRef): String? {
        // readValue skips onCall and the generation check, so stale refs still read the stored
        // value.
        calls += "readValue" to ref.rawId
        // After a `setText`, `readValue` returns the scripted post-mutation value (if any) so a
        // mismatch can be simulated; otherwise the live map value.
        val override = valueAfterSetText
        if (override != null && setTextRan) return override
        return values[ref.rawId]
    }

    override fun setChecked(ref: NodeRef, state: CheckedState): DispatchOutcome {
        val outcome = next("setChecked", ref)
        if (outcome is DispatchOutcome.Ok) checkedStates[ref.rawId] = state
        return outcome
    }

    fun checkedState(rawId: String): CheckedState? = checkedStates[rawId]

    override fun isHitTestable(ref: NodeRef, x: Float, y: Float): Boolean {
        calls += "isHitTestable" to ref.rawId
        return hitTestable
    }

    /**
     * Returns the same scroller whatever ref or axis is asked for.
     */
    override fun scrollerFor(ref: NodeRef?, axis: ScrollAxis): Scroller? = scroller
}
