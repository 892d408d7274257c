package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.protocol.CandidateWire
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.jsRound

/** `readField` — a pure read, no dispatch. Secure nodes fail. */
fun executeReadField(ctx: ExecContext): ExecutorResult {
    // Refused before any read, so even the text fallback cannot return a secure value.
    if (ctx.node.secure) return ExecutorResult.fail(ExecError.TARGET_IS_SECURE, ExecStrategy.READ_FIELD)
    // The snapshot value comes first, then a live read, then the node text, so the result is never
    // null.
    val value = ctx.node.value ?: liveValue(ctx) ?: ctx.node.text
    return ExecutorResult.ok(ExecStrategy.READ_FIELD, value = value)
}

private fun liveValue(ctx: ExecContext): String? {
    // Returns null without READ_VALUE so that the caller falls back to the node text.
    if (!ctx.dispatcher.supports(DispatchCapability.READ_VALUE)) return null
    return ctx.dispatcher.readValue(ctx.ref)
}

/**
 * `findCandidates` has no live node to dispatch against — it is answered from a snapshot
 * exploration alone.
 */
fun executeFindCandidates(
    snapshot: UiSnapshot,
    target: FindTarget,
    explorer: Explorer,
): FindCandidatesOutcome {
    val find = explorer.find(snapshot, target)
    // No match yields an empty list with ambiguous false, and the result is still ok.
    val candidates = find?.candidates.orEmpty().map(::toCandidateWire)
    return FindCandidatesOutcome(
        result = ExecutorResult.ok(ExecStrategy.FIND_CANDIDATES),
        candidates = candidates,
        ambiguous = find?.ambiguous ?: false,
    )
}

private fun toCandidateWire(node: UiNode): CandidateWire =
    CandidateWire(
        id = node.stableId,
        text = node.text,
        role = node.role.wire,
        bounds = node.bounds?.let {
            // The order is left, top, right, bottom; missing bounds stay null rather than becoming
            // an empty list.
            listOf(jsRound(it.left), jsRound(it.top), jsRound(it.right), jsRound(it.bottom))
        },
        visible = node.visible,
    )
