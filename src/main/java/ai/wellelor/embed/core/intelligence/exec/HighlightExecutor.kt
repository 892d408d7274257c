package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * At or above this visibleFraction the box is drawn in place; below it the target is scrolled into
 * view first.
 */
const val HIGHLIGHT_MIN_VISIBLE_FRACTION: Double = 0.6

/**
 * Show a bounding overlay for the target. No input is dispatched to the target.
 *
 * Uses the given `snapshot` (or captures one), finds the target, and either draws the box
 * (element already sufficiently visible) or scrolls the target into view, settles, recaptures,
 * and re-resolves before drawing.
 */
suspend fun executeHighlight(
    deps: HighlightDeps,
    target: FindTarget,
    snapshot: UiSnapshot? = null,
): ExecutorResult {
    // Checked before any capture so a cancelled request does no work at all.
    if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)

    // Use the caller's snapshot when given, otherwise capture one.
    val snap = snapshot ?: deps.capture() ?: return ExecutorResult.fail(ExecError.TARGET_NOT_FOUND, ExecStrategy.HIGHLIGHT)
    val found = deps.explorer.find(snap, target)
        ?: return ExecutorResult.fail(ExecError.TARGET_NOT_FOUND, ExecStrategy.HIGHLIGHT)

    // A target that is already sufficiently on-screen needs no scrolling — draw its box now.
    if (found.node.visibleFraction >= HIGHLIGHT_MIN_VISIBLE_FRACTION) {
        val bounds = found.node.bounds ?: return ExecutorResult.fail(ExecError.TARGET_NOT_FOUND, ExecStrategy.HIGHLIGHT)
        // Last cancellation check before drawing, so a cancelled request never shows the overlay.
        if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
        deps.sink.show(bounds, snap.viewport, deps.durationMs)
        return ExecutorResult.ok(ExecStrategy.HIGHLIGHT, found.node.stableId)
    }

    // The target is mostly off-screen: scroll it into view first.
    val scroll = deps.scroll ?: return ExecutorResult.fail(ExecError.NO_SCROLLER, ExecStrategy.HIGHLIGHT)
    val scrolled = scroll(target)
    // The scroller's own error is passed through when present; otherwise the failure is reported
    // as not found after scroll.
    if (!scrolled.result.success) return ExecutorResult.fail(scrolled.result.error ?: ExecError.TARGET_NOT_FOUND_AFTER_SCROLL, ExecStrategy.HIGHLIGHT)

    // Waits settleMs so the recapture sees positions after the scroll rather than during it.
    deps.settle(deps.settleMs)
    if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)

    // The first snapshot is stale after scrolling, so the target is captured and found again;
    // every failure from here on uses the after-scroll error.
    val after = deps.capture() ?: return ExecutorResult.fail(ExecError.TARGET_NOT_FOUND_AFTER_SCROLL, ExecStrategy.HIGHLIGHT)
    val refound = deps.explorer.find(after, target)
        ?: return ExecutorResult.fail(ExecError.TARGET_NOT_FOUND_AFTER_SCROLL, ExecStrategy.HIGHLIGHT)
    // No visibility re-check after scrolling: a scroll that lands short still draws whatever is there.
    val bounds = refound.node.bounds ?: return ExecutorResult.fail(ExecError.TARGET_NOT_FOUND_AFTER_SCROLL, ExecStrategy.HIGHLIGHT)
    if (deps.signal.isCancelled) return ExecutorResult.fail(ExecError.CANCELLED)
    // Uses the recaptured viewport so it matches the post-scroll bounds.
    deps.sink.show(bounds, after.viewport, deps.durationMs)
    return ExecutorResult.ok(ExecStrategy.HIGHLIGHT, refound.node.stableId)
}
