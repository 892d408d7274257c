package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.runtime.CancelSignal
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * Everything an executor needs: the snapshot, the target [node], the [dispatcher] and the [generation]
 * used to stamp node handles. [retarget] copies the context onto another node.
 * [gestureInjector] is optional and may be null.
 */
public class ExecContext(
    public val snapshot: UiSnapshot,
    public val node: UiNode,
    public val dispatcher: ActionDispatcher,
    public val generation: Long,
    public val gestureInjector: GestureInjector? = null,
    /**
     * Cooperative cancellation for a running action; executors check it via [cancelled].
     */
    public val signal: CancelSignal = CancelSignal.NONE,
) {
    /** Stamp a handle for [target] with this context's [generation]. */
    public fun refFor(target: UiNode): NodeRef = NodeRef(target.rawId, generation)

    /**
     * Computed on each read from this context's node and generation. A retargeted copy therefore
     * stamps its own node while keeping the same generation.
     */
    public val ref: NodeRef
        get() = refFor(node)

    /** Copy of this context aimed at [other] node (same snapshot + generation). */
    public fun retarget(other: UiNode): ExecContext =
        ExecContext(snapshot, other, dispatcher, generation, gestureInjector, signal)
}

/** `null` while not cancelled; else a `cancelled` failure result to return early. */
internal fun ExecContext.cancelled(): ExecutorResult? =
    if (signal.isCancelled) ExecutorResult.fail(ExecError.CANCELLED) else null
