/*
 * Turns scroll movement into PushReason.SCROLL calls on whatever callback was last passed to
 * install. Compose scrollables report through the shared nestedScrollConnection. View trees are
 * walked by watch, which attaches a RecyclerView listener or a generic scroll-change listener to
 * each scrollable View and records the pair in watchedViews. Events that arrive before install or
 * after uninstall are dropped because fire is null, and uninstall also detaches every recorded
 * listener, so watch must run again after a later install.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.runtime.PushReason
import ai.wellelor.embed.core.intelligence.runtime.PushTrigger
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Fires on scroll in the VISIBLE host subtree. Two surfaces:
 *  - Legacy View hierarchy (RecyclerView / generic scrollable View): attached via
 *    listeners in [watch].
 *  - Compose: via a [NestedScrollConnection] the app wires on its scrollables
 *    (onPostScroll fires whenever a nested scroll consumed movement).
 */
public class AndroidScrollTrigger : PushTrigger {

    override val name: String = "scroll"

    /**
     * Listeners read this at event time, so listeners attached earlier always call the current
     * callback.
     */
    private var fire: ((PushReason) -> Unit)? = null
    /**
     * Pairs each watched View with its RecyclerView listener, or with null when a scroll-change
     * listener was set; detach uses the second element to choose how to remove it.
     */
    private val watchedViews = mutableListOf<Pair<View, Any?>>()

    /** Wire into a Compose scrollable's `Modifier.nestedScroll(...)`. */
    public val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // Fires when the scroll moved anything, consumed or left over; returning Offset.Zero
            // claims none of the delta, so parent scrolling is unaffected.
            if (consumed != Offset.Zero || available != Offset.Zero) fire?.invoke(PushReason.SCROLL)
            return Offset.Zero
        }
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            fire?.invoke(PushReason.SCROLL)
            return Velocity.Zero
        }
    }

    override fun install(fire: (PushReason) -> Unit) {
        this.fire = fire
    }

    override fun uninstall() {
        fire = null
        watchedViews.forEach { (view, listener) -> detach(view, listener) }
        watchedViews.clear()
    }

    /**
     * Watch scrollable Views under [root] (a visible host root). Idempotent; cleared on
     * [uninstall]. No-op when nothing scrollable is found.
     */
    public fun watch(root: View, depth: Int = 0) {
        // Stops recursion past depth 64 so a very deep hierarchy cannot overflow the stack.
        if (depth > 64) return
        attachIfScrollable(root)
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) watch(root.getChildAt(i), depth + 1)
        }
    }

    private fun attachIfScrollable(view: View) {
        // An identity check keeps repeated watch calls from attaching a second listener to the
        // same View.
        if (watchedViews.any { it.first === view }) return
        // RecyclerView: robust scroll dispatch covering vertical+horizontal.
        try {
            // Touching the RecyclerView class throws NoClassDefFoundError when that library is
            // absent; the catch then falls through to the generic check.
            if (view is androidx.recyclerview.widget.RecyclerView) {
                val listener = object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                    override fun onScrolled(rv: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                        if (dx != 0 || dy != 0) fire?.invoke(PushReason.SCROLL)
                    }
                }
                view.addOnScrollListener(listener)
                watchedViews += view to listener
                return
            }
        } catch (_: NoClassDefFoundError) { /* no recyclerview dep — fall through */ }

        val scrollable =
            view.canScrollVertically(1) || view.canScrollVertically(-1) ||
                view.canScrollHorizontally(1) || view.canScrollHorizontally(-1)
        if (scrollable) {
            // This replaces any scroll-change listener the app already set on the View, and detach
            // later sets it to null.
            view.setOnScrollChangeListener { _, scrollX, scrollY, oldX, oldY ->
                if (scrollX != oldX || scrollY != oldY) fire?.invoke(PushReason.SCROLL)
            }
            watchedViews += view to null
        }
    }

    private fun detach(view: View, listener: Any?) {
        try {
            if (listener != null && view is androidx.recyclerview.widget.RecyclerView) {
                view.removeOnScrollListener(listener as androidx.recyclerview.widget.RecyclerView.OnScrollListener)
            } else {
                view.setOnScrollChangeListener(null)
            }
        } catch (_: NoClassDefFoundError) {
            view.setOnScrollChangeListener(null)
        }
    }
}
