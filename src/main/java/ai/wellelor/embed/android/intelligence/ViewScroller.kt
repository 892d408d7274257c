/*
 * Scrolls an Android view along one axis by a distance in dp, and reports its current offset and
 * whether it can scroll further. scrollBy converts the distance to pixels and tries a smooth
 * scroll on known container types. Other views fall back to an immediate View.scrollBy. After a
 * successful scroll it polls currentOffset until the value stops changing. A throw during the
 * scroll is passed to SubstrateFaultRecorder, and the settle wait is skipped.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.foundation.assertOnMainThread
import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.Scroller
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.delay

internal class ViewScroller(
    private val view: View,
    override val axis: ScrollAxis,
    private val density: Float,
) : Scroller {
    override suspend fun scrollBy(delta: Int) {
        val px = AndroidUnits.dpToPxInt(delta, density)
        // The whole delta goes to one axis: with VERTICAL and px 300, dx is 0 and dy is 300.
        val dx = if (axis == ScrollAxis.VERTICAL) 0 else px
        val dy = if (axis == ScrollAxis.VERTICAL) px else 0
        try {
            if (!smoothScrollBy(dx, dy)) {
                view.scrollBy(dx, dy)
            }
        } catch (throwable: Throwable) {
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed(
                    operation = "scrollBy",
                    exceptionClass = throwable::class.simpleName ?: "Throwable",
                    reason = "view scroll threw",
                ),
            )
            // Returning here skips settleAfterScroll, so a failed scroll does not wait for an
            // offset to stabilise.
            return
        }
        settleAfterScroll()
    }

    /** Smooth-scroll for the platform-provided container classes that support it. */
    private fun smoothScrollBy(dx: Int, dy: Int): Boolean {
        try {
            // RecyclerView is checked in its own try because the class may be absent at runtime. A
            // NoClassDefFoundError falls through to the other container types.
            if (view is RecyclerView) {
                view.smoothScrollBy(dx, dy)
                return true
            }
        } catch (_: NoClassDefFoundError) {
            // RecyclerView absent; try the other containers.
        }
        return when (view) {
            is NestedScrollView -> {
                view.smoothScrollBy(dx, dy)
                true
            }
            is ScrollView -> {
                view.smoothScrollBy(dx, dy)
                true
            }
            is HorizontalScrollView -> {
                view.smoothScrollBy(dx, dy)
                true
            }
            else -> false
        }
    }

    /** Settle after a scroll: wait for offset stability, not a fixed delay. */
    private suspend fun settleAfterScroll() {
        var last: Int? = null
        var stableTicks = 0
        // Returns once three consecutive readings are the same non-null offset. For example,
        // readings 10, 40, 40, 40 raise stableTicks to 1 and then 2, and it returns. Otherwise it
        // gives up after SCROLL_SETTLE_MAX_TICKS ticks.
        repeat(SCROLL_SETTLE_MAX_TICKS) {
            delay(SCROLL_SETTLE_TICK_MS)
            val now = currentOffset()
            if (now != null && now == last) {
                stableTicks++
                if (stableTicks >= 2) return
            } else {
                // A null or changed reading restarts the count.
                stableTicks = 0
            }
            last = now
        }
    }

    override fun currentOffset(): Int? {
        assertOnMainThread("currentOffset")
        try {
            when (view) {
                is RecyclerView -> return if (axis == ScrollAxis.VERTICAL) {
                    view.computeVerticalScrollOffset()
                } else {
                    view.computeHorizontalScrollOffset()
                }
            }
        } catch (_: NoClassDefFoundError) {
            // RecyclerView absent; fall through to generic offset.
        }
        return if (axis == ScrollAxis.VERTICAL) view.scrollY else view.scrollX
    }

    /**
     * Any throwable, including a failed main-thread assertion, yields null, meaning unknown rather
     * than false.
     */
    override fun canScroll(sign: Int): Boolean? = try {
        assertOnMainThread("canScroll")
        if (axis == ScrollAxis.VERTICAL) {
            view.canScrollVertically(sign)
        } else {
            view.canScrollHorizontally(sign)
        }
    } catch (_: Throwable) {
        null
    }
}
