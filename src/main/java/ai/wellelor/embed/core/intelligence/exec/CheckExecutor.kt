package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.tree.CheckedState
import java.util.Locale

/**
 * Drive [ctx]'s checkable node to the [desired] checked state.
 *
 * With `desired = null` the node is toggled by a single tap. For [CheckedState.MIXED], a node already
 * MIXED is ok with no dispatch; otherwise an absolute set is required ([DispatchCapability.SET_CHECKED]),
 * failing with [ExecError.MIXED_NOT_EXPRESSIBLE] when it is unavailable or declined. For a concrete
 * state, a node already in that state is ok with no dispatch; otherwise an absolute set is tried when
 * supported, falling back to a tap when it is declined or unsupported. Success values are the enum name
 * lower-cased (`true`/`false`/`mixed`). Cancellation is polled first.
 *
 * @param ctx the node and dispatcher to act on.
 * @param desired [CheckedState.ON] / [CheckedState.OFF] / [CheckedState.MIXED], or null to toggle.
 * @param tap the tap ladder, defaulting to [executeTap].
 */
internal suspend fun executeCheck(
    ctx: ExecContext,
    desired: CheckedState?,
    tap: suspend (ExecContext) -> ExecutorResult = { executeTap(it) },
): ExecutorResult {
    // Polled once here and not checked again before the tap fallback.
    ctx.cancelled()?.let { return it }
    val before = ctx.node.checked
    val ref = ctx.ref
    // Queried once and reused for both the MIXED and the concrete paths.
    val canSet = ctx.dispatcher.supports(DispatchCapability.SET_CHECKED)

    if (desired == null) {
        val tapped = tap(ctx)
        // A toggle reports the tap's own value, since the resulting state is not read back.
        return if (tapped.success) ExecutorResult.ok(ExecStrategy.SET_CHECKED, tapped.value) else tapped
    }

    if (desired == CheckedState.MIXED) {
        // Already indeterminate: idempotent-ok with no dispatch.
        if (before == CheckedState.MIXED) return ExecutorResult.ok(ExecStrategy.SET_CHECKED, value = "mixed")
        // MIXED never falls back to a tap, so without SET_CHECKED it fails outright.
        if (!canSet) return ExecutorResult.fail(ExecError.MIXED_NOT_EXPRESSIBLE, ExecStrategy.SET_CHECKED)
        return when (ctx.dispatcher.setChecked(ref, CheckedState.MIXED)) {
            is DispatchOutcome.Ok -> ExecutorResult.ok(ExecStrategy.SET_CHECKED, value = "mixed")
            is DispatchOutcome.Failed -> ExecutorResult.fail(ExecError.HANDLER_THREW, ExecStrategy.SET_CHECKED)
            DispatchOutcome.NodeGone -> ExecutorResult.fail(ExecError.NODE_GONE, ExecStrategy.SET_CHECKED)
            DispatchOutcome.Declined, DispatchOutcome.Unsupported -> {
                ExecutorResult.fail(ExecError.MIXED_NOT_EXPRESSIBLE, ExecStrategy.SET_CHECKED)
            }
        }
    }

    // Concrete desired state (ON / OFF): already in that state needs no dispatch.
    if (before == desired) return ExecutorResult.ok(ExecStrategy.SET_CHECKED, value = desired.name.lowercase(Locale.ROOT))
    if (canSet) {
        when (ctx.dispatcher.setChecked(ref, desired)) {
            is DispatchOutcome.Ok -> return ExecutorResult.ok(ExecStrategy.SET_CHECKED, value = desired.name.lowercase(Locale.ROOT))
            is DispatchOutcome.Failed -> return ExecutorResult.fail(ExecError.HANDLER_THREW, ExecStrategy.SET_CHECKED)
            DispatchOutcome.NodeGone -> return ExecutorResult.fail(ExecError.NODE_GONE, ExecStrategy.SET_CHECKED)
            DispatchOutcome.Declined, DispatchOutcome.Unsupported -> Unit // fall through to the tap rung
        }
    }
    // On success the desired state is reported, for example "true", without re-reading the node.
    return tap(ctx).let {
        if (it.success) ExecutorResult.ok(ExecStrategy.SET_CHECKED, desired.name.lowercase(Locale.ROOT)) else it
    }
}
