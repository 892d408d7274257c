package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.foundation.assertOnMainThread
import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.Scroller

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

import kotlinx.coroutines.delay

/**
 * The Compose backend's [Scroller].
 *
 * Scrolls through the node's `ScrollBy` semantics action (no-op if the
 * node doesn't advertise one) and reads the scroll position and edges
 * from the node's `ScrollAxisRange` (`value` vs `maxValue`) for [axis].
 */
public class ComposeScroller(
    private val node: SemanticsNode,
    override val axis: ScrollAxis,
    private val density: Float,
) : Scroller {

    override suspend fun scrollBy(delta: Int) {
        // A node without a ScrollBy action, or with a null action, is left untouched and no settle
        // wait happens.
        val scrollBy = node.config.getOrNull(SemanticsActions.ScrollBy) ?: return
        val action = scrollBy.action ?: return
        val px = AndroidUnits.dpToPx(delta, density)
        val before = semanticsOffset()
        val invoked = runCatching {
            if (axis == ScrollAxis.VERTICAL) action(0f, px) else action(px, 0f)
        }.onFailure { failure ->
            // Record a failing scroll action as a fault rather than
            // letting it escape into the caller.
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed(
                    operation = "scrollBy",
                    exceptionClass = failure::class.simpleName ?: "Throwable",
                    reason = "compose scroll action threw",
                ),
            )
        }
        // A failed scroll action skips the settle wait.
        if (invoked.isFailure) return
        // Compose scroll has no content hash to settle on, so settle on
        // the scroll offset instead: it moves while content scrolls and
        // goes stable once the scroll lands.
        settleAfterScroll(before)
    }

    /**
     * Waits for the scroll to land by polling the scroll offset every
     * 60 ms, for at most 12 ticks. Converged = the offset is unchanged
     * for two consecutive samples and either it moved at least once or
     * at least 5 ticks have passed — so a scroll whose offset is already
     * at its destination on the first sample isn't taken as settled at
     * once. An unreadable (`null`) offset is not counted as a sample;
     * once 120 ms have elapsed with an unreadable offset the wait ends.
     */
    private suspend fun settleAfterScroll(preOffset: Int?) {
        var lastOffset: Int? = preOffset
        var moved = false
        var stableRuns = 0
        // Waits at most 12 × 60 ms = 720 ms. Running out of ticks without converging simply
        // returns.
        repeat(SCROLL_SETTLE_MAX_TICKS) { tick ->
            delay(SCROLL_SETTLE_TICK_MS)
            val current = semanticsOffset()
            if (current == null) {
                // Unreadable offset: give up once 120 ms have elapsed.
                if ((tick + 1) * SCROLL_SETTLE_TICK_MS >= SCROLL_SETTLE_MS) return
                return@repeat
            }
            // The first sample is compared with the offset read before scrolling. A scroll that
            // already landed still counts as moved.
            if (current != lastOffset) {
                moved = true
                stableRuns = 0
            } else {
                stableRuns++
            }
            // Stop once converged: offset held steady across two
            // consecutive ticks after moving (or after enough ticks).
            if (stableRuns >= 2 && (moved || tick >= SCROLL_SETTLE_NOMOVE_TICKS)) return
            lastOffset = current
        }
    }

    private fun semanticsOffset(): Int? = runCatching {
        assertOnMainThread("semanticsOffset")
        val range = if (axis == ScrollAxis.VERTICAL) {
            node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
        } else {
            node.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
        }
        // The float offset is truncated to Int, so sub-pixel movement reads as unchanged.
        range?.value?.invoke()?.toInt()
    }.getOrNull()

    /**
     * Null means unknown: no range for the axis, a reversed range, non-finite values, or any
     * exception while reading.
     */
    override fun canScroll(sign: Int): Boolean? = runCatching {
        assertOnMainThread("canScroll")
        val range = (if (axis == ScrollAxis.VERTICAL) {
            node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
        } else {
            node.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
        }) ?: return@runCatching null
        // Reverse-scrolling ranges are not interpreted: report unknown.
        if (range.reverseScrolling) return@runCatching null
        val max = range.maxValue().takeIf { it.isFinite() }
        val cur = range.value().takeIf { it.isFinite() }
        if (max == null || cur == null) null
        else {
            // Tolerance so a position within a tiny fraction of the edge counts as at the edge.
            val eps = max * RANGE_EDGE_EPSILON_FRACTION
            // For example, max 5000 gives eps 0.5, so cur 4999.6 reports no forward room. A zero
            // or negative sign asks about the start edge.
            if (sign > 0) cur < max - eps else cur > eps
        }
    }.getOrNull()

    private companion object {
        const val RANGE_EDGE_EPSILON_FRACTION = 0.0001f
    }
}
