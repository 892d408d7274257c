package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.tree.NodeRole
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/** Interactable option roles; these outrank other candidates when ordering ties. */
private val OPTION_ROLES = setOf(NodeRole.LISTITEM, NodeRole.ROW, NodeRole.BUTTON, NodeRole.TEXT, NodeRole.SETTING_ROW, NodeRole.FORM_FIELD)

private fun findOption(snapshot: UiSnapshot, optionLabel: String, strategy: SelectMatch, excludeStableId: String?): UiNode? {
    // `eligible` = may this node be the answer, `optionOrder` = the ordering of candidates once
    // several fit (own text shorter = tighter fit; then interactable roles outrank containers;
    // index last so the first-listed matching option wins ties).
    fun eligible(n: UiNode) = n.stableId != excludeStableId && n.visible && n.tappable
    val optionOrder: Comparator<UiNode> = compareBy<UiNode> { it.text.length }
        .thenByDescending { it.role in OPTION_ROLES }
        .thenBy { it.index }
    // Pass A — direct label hit. The cascade's `contains(..)` arm can match several nodes, so among
    // the eligible matches the option order picks the tightest fit.
    val direct = snapshot.nodes.filter { eligible(it) && (strategy.matches(it.text, optionLabel) || strategy.matches(it.value, optionLabel)) }
    if (direct.isNotEmpty()) return direct.minWithOrNull(optionOrder)
    // Pass B — subtree text of the node.
    return snapshot.nodes.filter { eligible(it) && strategy.matches(it.subtreeText, optionLabel) }
        .minWithOrNull(optionOrder)
}

/**
 * Two routes: tap an already visible option directly, else open the trigger first. A failed tap's
 * own result is passed back unchanged.
 */
suspend fun executeSelect(deps: SelectDeps, trigger: ExecContext, optionLabel: String): ExecutorResult {
    if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
    // Checked up front because a blank label trims to empty, and under CASCADE contains("")
    // matches any non-empty text.
    if (optionLabel.isBlank()) return ExecutorResult.fail(ExecError.NO_SUCH_OPTION, ExecStrategy.SELECT_OPTION)
    // The trigger is excluded from both searches, so a trigger showing the label itself is never
    // picked as the option.
    val triggerStable = trigger.node.stableId
    // The option may already be on screen: tap it without opening the trigger.
    findOption(trigger.snapshot, optionLabel, deps.matchStrategy, triggerStable)?.let { hit ->
        return deps.tap(trigger.retarget(hit)).run { if (success) ExecutorResult.ok(ExecStrategy.SELECT_OPTION, hit.text) else this }
    }
    // Otherwise open the picker by tapping the trigger, let it settle, and search a fresh capture.
    val opened = deps.tap(trigger)
    if (!opened.success) return opened
    deps.settle(deps.settleMs)
    // Settle suspends, so cancellation is checked again before capturing.
    if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
    val after = deps.capture() ?: return ExecutorResult.fail(ExecError.NO_SUCH_OPTION, ExecStrategy.SELECT_OPTION)
    val hit = findOption(after, optionLabel, deps.matchStrategy, triggerStable)
        ?: return ExecutorResult.fail(ExecError.NO_SUCH_OPTION, ExecStrategy.SELECT_OPTION)
    // Built from the fresh capture and current generation rather than retargeting the trigger's
    // older snapshot.
    val context = ExecContext(after, hit, deps.dispatcher, deps.generation(), deps.gestureInjector, deps.signal)
    return deps.tap(context).run { if (success) ExecutorResult.ok(ExecStrategy.SELECT_OPTION, hit.text) else this }
}
