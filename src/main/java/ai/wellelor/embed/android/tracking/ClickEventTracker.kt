package ai.wellelor.embed.android.tracking

import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import ai.wellelor.embed.core.intelligence.config.isClickTrackingEnabled

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Captures every screen touch globally via [Window.Callback] wrapping.
 *
 * Element identification from real touch coordinates:
 * walk the view hierarchy from root at (x, y) to find the deepest clickable child,
 * then read its contentDescription / tag / resource id. That identifier = element_id
 * in the event.
 *
 * The wrapped Window.Callback forwards every callback to the original and adds
 * tap capture, so existing touch handling is preserved.
 *
 * Event emitted:
 *   event_name:     "{element_id}_pressed"
 *   element_id:     identifier of the touched element
 *   x, y:           raw screen coordinates in pixels
 *   click_sequence: session-wide incrementing counter
 *   component:      simple class name of the touched view
 */
object ClickEventTracker {

    /** True only while the widget is visible. Click events fire only then. */
    @Volatile private var isWidgetVisible: Boolean = false

    /** Sets whether the widget is visible. */
    fun setWidgetVisible(visible: Boolean) { isWidgetVisible = visible }

    /**
     * Counts every touch ACTION_DOWN and key ACTION_DOWN, whether or not the widget is visible. As
     * a StateFlow, collectors may only see the latest count.
     */
    private val _interactions = MutableStateFlow(0L)
    val interactions: StateFlow<Long> = _interactions.asStateFlow()

    /**
     * Incremented once per focus change, for both gain and loss.
     */
    private val _windowFocusChanges = MutableStateFlow(0L)
    val windowFocusChanges: StateFlow<Long> = _windowFocusChanges.asStateFlow()

    /**
     * Shared by every wrapped window. It advances only once a clickable, labelled element is
     * found, and does so before the opt-in check.
     */
    private val sessionClickCounter = AtomicInteger(0)

    /**
     * Install click tracking on the Activity's main window. Idempotent.
     */
    fun install(activity: Activity) {
        install(activity.window, activity)
    }

    /**
     * Install click tracking on a specific Window.
     */
    fun install(window: Window, activity: Activity) {
        // The check looks only at the outermost callback. If another wrapper has been installed
        // over ours, this wraps again.
        val current = window.callback
        if (current is WrappedCallback) return   // already installed
        // The previous callback is kept, and every override forwards to it.
        window.callback = WrappedCallback(current, window)
    }

    // ---- Window.Callback wrapper -------------------------------------------

    private class WrappedCallback(
        private val original: Window.Callback,
        private val window: Window,
    ) : Window.Callback {

        /**
         * Tracking runs before forwarding. The result is always the original's, so tracking never
         * consumes an event.
         */
        override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
            if (ev != null) {
                // Total interaction count — every ACTION_DOWN regardless of visibility.
                if (ev.action == MotionEvent.ACTION_DOWN) _interactions.value += 1L
                // Only capture clicks when the widget is open.
                if (ev.action == MotionEvent.ACTION_UP && ClickEventTracker.isWidgetVisible) {
                    // Raw screen coordinates match the getLocationOnScreen bounds used by
                    // findViewAt.
                    resolveAndFire(ev.rawX, ev.rawY)
                }
            }
            return original.dispatchTouchEvent(ev)
        }

        /**
         * Hit-test the view hierarchy at (x, y), identify the element, and fire
         * an analytics event with that identifier as element_id.
         */
        private fun resolveAndFire(rawX: Float, rawY: Float) {
            // Any exception stays here, so the original dispatch still runs.
            try {
                // The hit test walks the window this callback is installed on.
                val root = window.decorView as? ViewGroup ?: return
                val target = findViewAt(root, rawX.toInt(), rawY.toInt()) ?: return
                val elementId = extractElementId(target) ?: return
                // The sequence advances even when tracking is opted out, so the numbers sent can
                // skip values.
                val seq = sessionClickCounter.incrementAndGet()

                // Component name: the touched view's class.
                val component = target::class.simpleName ?: "View"

                // Respect tracking opt-in.
                if (!isClickTrackingEnabled()) return

                EmbedEvent.instance.event(
                    EventKeys.ANALYTICS_DATA,
                    mapOf(
                        "event_name"     to "${elementId}_pressed",
                        "element_id"     to elementId,
                        "x"              to rawX.toString(),
                        "y"              to rawY.toString(),
                        "click_sequence" to seq.toString(),
                        "component"      to component,
                    ),
                )
            } catch (_: Exception) {
                // Never crash the touch path.
            }
        }

        /**
         * Hit-test the view tree at (x, y).
         * Returns the deepest clickable View whose screen bounds contain (x, y).
         * Only descends into visible ViewGroups.
         */
        private fun findViewAt(root: ViewGroup, x: Int, y: Int): View? {
            // Later children draw on top, so iterating in reverse tests the top-most view first.
            for (i in root.childCount - 1 downTo 0) {   // Z-order: top-most first
                val child = root.getChildAt(i) ?: continue
                // A new array is allocated for each child visited.
                val loc = IntArray(2)
                child.getLocationOnScreen(loc)
                val left   = loc[0]
                val top    = loc[1]
                val right  = left + child.width
                val bottom = top  + child.height
                // Bounds are inclusive on both ends. With left=0 and width=100, x=100 still hits,
                // so a shared edge goes to the top-most child. Views that are not VISIBLE are
                // skipped along with their subtrees.
                if (x in left..right && y in top..bottom && child.visibility == View.VISIBLE) {
                    // Try deeper first.
                    if (child is ViewGroup) {
                        // A clickable descendant wins over a clickable group. A non-clickable hit
                        // falls through to siblings underneath.
                        val deeper = findViewAt(child, x, y)
                        if (deeper != null) return deeper
                    }
                    // This child is the hit — return it if it's clickable.
                    if (child.isClickable || child.hasOnClickListeners()) return child
                }
            }
            return null
        }

        /**
         * Read the label that identifies this element.
         * Priority: contentDescription > tag > resourceId name.
         * Returns null when nothing is found.
         */
        private fun extractElementId(view: View): String? {
            // Labels are trimmed, and a blank label counts as absent.
            view.contentDescription?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            view.tag?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            // Resource id (xml views).
            if (view.id != View.NO_ID) {
                // getResourceEntryName throws for ids that are not resource ids, such as generated
                // ones. In that case the view has no identifier.
                try { return view.resources.getResourceEntryName(view.id) } catch (_: Exception) {}
            }
            return null
        }

        // ---- Delegate all other Window.Callback methods to original -----------

        override fun dispatchKeyEvent(event: android.view.KeyEvent?): Boolean {
            // Only ACTION_DOWN is counted, so the matching ACTION_UP does not count twice.
            if (event?.action == android.view.KeyEvent.ACTION_DOWN) _interactions.value += 1L
            return original.dispatchKeyEvent(event)
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            // Counted before forwarding, whatever the original does with it.
            _windowFocusChanges.value += 1L
            original.onWindowFocusChanged(hasFocus)
        }
        /**
         * The remaining callbacks are forwarded unchanged, with no tracking.
         */
        override fun dispatchKeyShortcutEvent(e: android.view.KeyEvent?) = original.dispatchKeyShortcutEvent(e)
        override fun dispatchTrackballEvent(e: MotionEvent?) = original.dispatchTrackballEvent(e)
        override fun dispatchGenericMotionEvent(e: MotionEvent?) = original.dispatchGenericMotionEvent(e)
        override fun dispatchPopulateAccessibilityEvent(e: android.view.accessibility.AccessibilityEvent?) =
            original.dispatchPopulateAccessibilityEvent(e)
        override fun onCreatePanelView(fId: Int) = original.onCreatePanelView(fId)
        override fun onCreatePanelMenu(fId: Int, m: android.view.Menu) = original.onCreatePanelMenu(fId, m)
        override fun onPreparePanel(fId: Int, v: View?, m: android.view.Menu) = original.onPreparePanel(fId, v, m)
        override fun onMenuOpened(fId: Int, m: android.view.Menu) = original.onMenuOpened(fId, m)
        override fun onMenuItemSelected(fId: Int, item: android.view.MenuItem) = original.onMenuItemSelected(fId, item)
        override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) = original.onWindowAttributesChanged(attrs)
        override fun onContentChanged() = original.onContentChanged()
        override fun onAttachedToWindow() = original.onAttachedToWindow()
        override fun onDetachedFromWindow() = original.onDetachedFromWindow()
        override fun onPanelClosed(fId: Int, menu: android.view.Menu) = original.onPanelClosed(fId, menu)
        override fun onSearchRequested() = original.onSearchRequested()
        override fun onSearchRequested(searchEvent: android.view.SearchEvent?) = original.onSearchRequested(searchEvent)
        override fun onWindowStartingActionMode(callback: android.view.ActionMode.Callback?): android.view.ActionMode? =
            original.onWindowStartingActionMode(callback)
        override fun onWindowStartingActionMode(callback: android.view.ActionMode.Callback?, type: Int): android.view.ActionMode? =
            original.onWindowStartingActionMode(callback, type)
        override fun onActionModeStarted(mode: android.view.ActionMode?) = original.onActionModeStarted(mode)
        override fun onActionModeFinished(mode: android.view.ActionMode?) = original.onActionModeFinished(mode)
    }
}
