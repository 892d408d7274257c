package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.tree.UiNode

/**
 * Tap executor: activates the target [ExecContext.node] by delegating to the host-supplied
 * [ActionDispatcher] ([DispatchCapability]).
 *
 * Order of attempts:
 *  1. The direct rungs (activate → control actions → accessibility activate) on the node itself.
 *  2. The [GESTURE_TAP][DispatchCapability.GESTURE_TAP] rung — only when the node carries real
 *     geometry, is hit-testable, and is sufficiently visible.
 *  3. The direct rungs on the nearest activatable ancestor, recorded as
 *     [ExecStrategy.ANCESTOR_CLIMB] + [ExecDiagnostics.PromotedToAncestor].
 *  4. The direct rungs on the activatable twin, recorded as [ExecStrategy.TAPPABLE_TWIN].
 *
 * For each direct rung, if the needed capability is declared, the matching call on
 * [ActionDispatcher] is tried (Ok ⇒ success; Failed ⇒ `HANDLER_THREW`; Unsupported/Declined/NodeGone ⇒
 * the next rung). Before each rung the [CancelSignal] is checked and the tap aborts `CANCELLED`.
 * When nothing applies the result is `ALL_RUNGS_EXHAUSTED`.
 */
internal const val TAP_ANCESTOR_CLIMB_LIMIT = 32

/** Gesture rung floor: below this visible fraction the target is not gesture-tapped. */
internal const val GESTURE_MIN_VISIBLE_FRACTION = 0.5

/**
 * List order is priority order. The first supported rung that returns Ok or Failed decides the
 * result.
 */
private val DIRECT_RUNGS: List<Triple<DispatchCapability, ExecStrategy, (ActionDispatcher, NodeRef) -> DispatchOutcome>> =
    listOf(
        Triple(DispatchCapability.ACTIVATE, ExecStrategy.SEMANTIC_ON_CLICK) { d, r -> d.activate(r) },
        Triple(DispatchCapability.CONTROL_ACTIONS, ExecStrategy.UI_CONTROL) { d, r -> d.sendControlActions(r) },
        Triple(DispatchCapability.ACCESSIBILITY_ACTIVATE, ExecStrategy.ACCESSIBILITY_ACTION) { d, r -> d.accessibilityActivate(r) },
    )

/** The direct rungs for [target], delegating every rung to the [ActionDispatcher].
 *  [overrideStrategy]/[diagnostics] let a promoted target record itself in the result.
 *  Null ⇒ no rung succeeded or failed. */
private fun tryDirectRungs(
    ctx: ExecContext,
    target: UiNode,
    overrideStrategy: ExecStrategy? = null,
    diagnostics: ExecDiagnostics? = null,
): ExecutorResult? {
    val ref = ctx.refFor(target)
    for ((capability, strategy, call) in DIRECT_RUNGS) {
        if (ctx.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
        if (!ctx.dispatcher.supports(capability)) continue
        when (val outcome = call(ctx.dispatcher, ref)) {
            is DispatchOutcome.Ok ->
                return ExecutorResult.ok(overrideStrategy ?: strategy, diagnostics = diagnostics)
            is DispatchOutcome.Failed ->
                return ExecutorResult.fail(ExecError.HANDLER_THREW, overrideStrategy ?: strategy, diagnostics)
            // These outcomes only move on to the next rung. Only Failed stops the ladder, so a
            // handler that threw is never retried on a later rung or on a promoted target.
            DispatchOutcome.Unsupported, DispatchOutcome.Declined, DispatchOutcome.NodeGone ->
                Unit
        }
    }
    return null // no supported rung succeeded or failed
}

/** The GESTURE_TAP rung. Fires only on real geometry + host-verified hit-testability + enough visibility.
 *  Null ⇒ the rung did not apply (skipped, unsupported, or no gesture fired). */
@Suppress("ReturnCount")
private suspend fun tryGestureRung(ctx: ExecContext): ExecutorResult? {
    val injector = ctx.gestureInjector ?: return null // no injector wired
    if (!ctx.dispatcher.supports(DispatchCapability.GESTURE_TAP)) return null
    val bounds = ctx.node.bounds ?: return null // no coordinates to tap at
    // For example, a node 40% visible (0.4) is never gesture-tapped.
    if (ctx.node.visibleFraction < GESTURE_MIN_VISIBLE_FRACTION) return null
    // The tap point is the center of the bounds. For example, left 10 and right 30 give cx 20.
    val cx = (bounds.left + bounds.right) / 2.0f
    val cy = (bounds.top + bounds.bottom) / 2.0f
    val ref = ctx.ref
    // The host's hit-test must land on the target at its center point.
    if (!ctx.dispatcher.isHitTestable(ref, cx, cy)) return null
    // This is the last cancellation check before the gesture is actually injected.
    if (ctx.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
    // If the injector reports false, the result is null rather than a failure, so the ancestor and
    // twin rungs still get a chance.
    return if (injector.tapAt(ref, cx, cy)) ExecutorResult.ok(ExecStrategy.GESTURE_INJECTION) else null
}

@Suppress("ReturnCount")
suspend fun executeTap(ctx: ExecContext): ExecutorResult {
    // A cancellation raised before the tap starts returns at once, so no rung and no gesture is
    // tried.
    ctx.cancelled()?.let { return it }
    // The chosen node first, then the gesture on its center, then the nearest activatable
    // ancestor, then the activatable twin.
    tryDirectRungs(ctx, ctx.node)?.let { return it }
    tryGestureRung(ctx)?.let { return it }
    TapTargeting.nearestActivatableAncestor(ctx.snapshot, ctx.node)?.let { ancestor ->
        val depth = ctx.node.depth - ancestor.depth
        tryDirectRungs(
            ctx, ancestor, ExecStrategy.ANCESTOR_CLIMB,
            ExecDiagnostics.PromotedToAncestor(depth),
        )?.let { return it }
    }
    // The twin records no diagnostics, unlike the ancestor promotion.
    TapTargeting.activatableTwin(ctx.snapshot, ctx.node)?.let { twin ->
        tryDirectRungs(ctx, twin, ExecStrategy.TAPPABLE_TWIN)?.let { return it }
    }
    // Nothing applied.
    return ExecutorResult.fail(ExecError.ALL_RUNGS_EXHAUSTED)
}
