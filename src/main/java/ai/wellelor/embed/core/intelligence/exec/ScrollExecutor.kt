package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.explore.AxesScanDeps
import ai.wellelor.embed.core.intelligence.explore.FindFailureReason
import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.findOrScrollAxes
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.jsRound
import kotlin.math.abs

internal const val DEFAULT_ALIGN_ITERATIONS = 6

/**
 * Failures after scrolling was attempted, including a missing reason, become
 * TARGET_NOT_FOUND_AFTER_SCROLL; an empty target or a failed capture becomes TARGET_NOT_FOUND.
 */
private fun reasonToError(reason: FindFailureReason?): ExecError = when (reason) {
    FindFailureReason.SCROLL_END_REACHED,
    FindFailureReason.MAX_ATTEMPTS_REACHED,
    FindFailureReason.NOT_FOUND,
    null -> ExecError.TARGET_NOT_FOUND_AFTER_SCROLL
    FindFailureReason.CANCELLED -> ExecError.CANCELLED
    FindFailureReason.NO_SCROLLER -> ExecError.NO_SCROLLER
    FindFailureReason.EMPTY_TARGET,
    FindFailureReason.CAPTURE_FAILED -> ExecError.TARGET_NOT_FOUND
}

/**
 * Reveal [ScrollOptions.target] by scrolling, then align it according to
 * [ScrollOptions.align] (default [ScrollAlign.NEAREST] — only the residual
 * needed to keep the node inside the padded viewport).
 */
suspend fun executeScroll(deps: ScrollDeps, options: ScrollOptions): ScrollExecution {
    // Checked before any capture or scroll, so a cancelled call does no work.
    if (deps.signal.isCancelled) return ScrollExecution(ExecutorResult.fail(ExecError.CANCELLED))

    val scanDeps = AxesScanDeps(
        explorer = deps.explorer,
        capture = deps.capture,
        scrollers = listOf(deps.scroller, deps.crossScroller),
        now = deps.now,
        signal = deps.signal,
        sleep = deps.sleep,
    )
    val scan = findOrScrollAxes(
        deps = scanDeps,
        target = options.target,
        direction = options.direction,
        config = options.scanConfig,
        stepPixels = options.stepPixels,
        seed = deps.seedSnapshot,
    )
    // A failed scan is still reported with the SCROLL strategy.
    val found = scan.result
        ?: return ScrollExecution(ExecutorResult.fail(reasonToError(scan.reason), ExecStrategy.SCROLL))

    var node = found.node
    // Stays null when no capture succeeds during alignment, for example when alignIterations is 0.
    var snapshot: UiSnapshot? = null

    // Align along every axis whose scroller we hold, not just the reveal axis.
    // The target is re-found before each bounds read. A step that scrolled but
    // didn't move the node (tracked by `last`) means the node is pinned against
    // a scroll edge, so alignment stops short there.
    val aligners = listOfNotNull(deps.scroller, deps.crossScroller)
    for (aligner in aligners) {
        // The cross axis only gets a nearest-edge correction.
        val axisAlign = if (aligner == deps.crossScroller) ScrollAlign.NEAREST else options.align
        // repeat cannot break, so isLast turns the remaining iterations into no-ops. It is cleared
        // only after a scroll is issued, so any early return ends alignment on this axis.
        var isLast = false
        var last: Float? = null
        repeat(options.alignIterations) {
            if (isLast) return@repeat
            isLast = true
            if (deps.signal.isCancelled) return@repeat
            val snap = deps.capture() ?: return@repeat
            snapshot = snap
            // Prefer the stable id from the previous find, and fall back to the original target if
            // that id no longer matches.
            val fresh = deps.explorer.find(snap, FindTarget(node.stableId))
                ?: deps.explorer.find(snap, options.target)
                ?: return@repeat
            node = fresh.node
            val near = node.bounds?.let {
                if (aligner.axis == ScrollAxis.VERTICAL) it.top else it.left
            }
            if (last != null && near != null && abs(near - last!!) < 1.0) {
                EmbedLogger.info(
                    "ScrollAlign",
                    "boundary-limited: align=${options.align} axis=${aligner.axis} iter=${it + 1} node held at $near — stopping at scroll edge",
                )
                return@repeat
            }
            // Keep the node clear of chrome pinned to the bottom of the
            // viewport. Vertical only.
            val bottomInset = if (aligner.axis == ScrollAxis.VERTICAL) bottomObstructionInset(snap) else 0.0
            // Example: edgePadding 24 and a 56px tab bar give an 80px bottom margin.
            val delta = alignmentDelta(node.bounds, snap.viewport, aligner.axis, axisAlign,
                padding = options.edgePadding, farPadding = options.edgePadding + bottomInset,
            )
            EmbedLogger.info(
                "ScrollAlign",
                "align=$axisAlign axis=${aligner.axis} iter=${it + 1}/${options.alignIterations} " +
                    "bounds=${node.bounds} viewport=${snap.viewport.width}x${snap.viewport.height} " +
                    "bottomInset=$bottomInset delta=$delta",
            )
            // Sub-pixel residuals count as aligned. The delta is rounded before scrolling.
            if (abs(delta) >= 1.0) {
                if (deps.signal.isCancelled) return@repeat
                // Recorded before the scroll so the next pass can tell whether the node moved.
                last = near
                isLast = false // more work pending — run one more iteration
                aligner.scrollBy(jsRound(delta))
            } else EmbedLogger.info(
                "ScrollAlign",
                "aligned: residual ${abs(delta)} < 1px after $it scroll(s)",
            )
        }
    }
    // Reported ok once the target was revealed, even if alignment stopped early on cancel, capture
    // failure or a scroll edge.
    return ScrollExecution(ExecutorResult.ok(ExecStrategy.SCROLL, node.stableId), node, snapshot)
}
