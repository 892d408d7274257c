package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.Scroller
import ai.wellelor.embed.core.intelligence.tree.CheckedState

/**
 * Verb-level dispatch surface: the host's view seams reduced to what the
 * executor calls. Every acting method returns a [DispatchOutcome]. Distant
 * nodes are reached via [scrollerFor].
 */
@EmbedInternalApi
interface ActionDispatcher {
    /** Capability gate checked before acting. */
    fun supports(capability: DispatchCapability): Boolean

    /** Activates the target [ref] resolves to. */
    fun activate(ref: NodeRef): DispatchOutcome

    /** Accessibility-based activation of [ref]'s node. */
    fun accessibilityActivate(ref: NodeRef): DispatchOutcome

    /** Sends the host's control actions to [ref]. */
    fun sendControlActions(ref: NodeRef): DispatchOutcome

    /**
     * Moves focus to the node [ref] resolves to. Like every acting method it reports its result as
     * a [DispatchOutcome], gated by [supports].
     */
    fun requestFocus(ref: NodeRef): DispatchOutcome

    /** Sets [text] on the field [ref] resolves to. */
    fun setText(ref: NodeRef, text: String): DispatchOutcome

    /** Current displayed value for postcondition verification; null when unknown. */
    fun readValue(ref: NodeRef): String?

    /** Drives a checkable to [state]. */
    fun setChecked(ref: NodeRef, state: CheckedState): DispatchOutcome

    /** Whether the point (x, y) on [ref] can be hit. */
    fun isHitTestable(ref: NodeRef, x: Float, y: Float): Boolean

    /** The scrollable container for [axis] around [ref], or null if none. */
    fun scrollerFor(ref: NodeRef?, axis: ScrollAxis): Scroller?
}
