package ai.wellelor.embed.core.intelligence.exec

fun executeInput(ctx: ExecContext, text: String): ExecutorResult {
    ctx.cancelled()?.let { return it }
    if (!ctx.node.editable) return ExecutorResult.fail(ExecError.NOT_EDITABLE)
    // Secure fields are refused even when they are editable.
    if (ctx.node.secure) return ExecutorResult.fail(ExecError.TARGET_IS_SECURE)
    val ref = ctx.ref

    val canReadValue = ctx.dispatcher.supports(DispatchCapability.READ_VALUE)
    // The pre-write value lets an unchanged field be told apart from one the control rewrote.
    val before = if (canReadValue) ctx.dispatcher.readValue(ref) else null

    if (ctx.dispatcher.supports(DispatchCapability.REQUEST_FOCUS)) {
        val focus = ctx.dispatcher.requestFocus(ref)
        // A failed focus falls back to activate; neither outcome stops the write attempt.
        if (focus !is DispatchOutcome.Ok && ctx.dispatcher.supports(DispatchCapability.ACTIVATE)) {
            ctx.dispatcher.activate(ref)
        }
    } else if (ctx.dispatcher.supports(DispatchCapability.ACTIVATE)) {
        ctx.dispatcher.activate(ref)
    }
    // Checked after focusing, so focus or activate may already have run when this fails.
    if (!ctx.dispatcher.supports(DispatchCapability.SET_TEXT)) return ExecutorResult.fail(ExecError.UNSUPPORTED, ExecStrategy.SEMANTIC_SET_TEXT)
    if (ctx.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
    when (ctx.dispatcher.setText(ref, text)) {
        is DispatchOutcome.Ok -> Unit
        is DispatchOutcome.Failed -> return ExecutorResult.fail(ExecError.HANDLER_THREW, ExecStrategy.SEMANTIC_SET_TEXT)
        DispatchOutcome.NodeGone -> return ExecutorResult.fail(ExecError.NODE_GONE, ExecStrategy.SEMANTIC_SET_TEXT)
        DispatchOutcome.Declined, DispatchOutcome.Unsupported -> return ExecutorResult.fail(ExecError.UNSUPPORTED, ExecStrategy.SEMANTIC_SET_TEXT)
    }

    // Without READ_VALUE the write cannot be verified, so it succeeds but is flagged
    // RungUnsupported.
    if (!canReadValue) {
        return ExecutorResult.ok(
            strategy = ExecStrategy.SEMANTIC_SET_TEXT,
            diagnostics = ExecDiagnostics.RungUnsupported(ExecStrategy.SEMANTIC_SET_TEXT),
        )
    }

    val after = ctx.dispatcher.readValue(ref)
    return when {
        after == text -> ExecutorResult.ok(ExecStrategy.SEMANTIC_SET_TEXT, after)
        // If "abc" is written and the field reads back "ABC", the field changed but does not match
        // the text, so the result is ok and flagged.
        after != before -> ExecutorResult.ok(
            strategy = ExecStrategy.SEMANTIC_SET_TEXT,
            value = after,
            diagnostics = ExecDiagnostics.RungUnsupported(ExecStrategy.SEMANTIC_SET_TEXT),
        )
        else -> ExecutorResult.fail(ExecError.SET_TEXT_NOT_APPLIED, ExecStrategy.SEMANTIC_SET_TEXT)
    }
}
