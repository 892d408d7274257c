package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.exec.GestureInjector
import ai.wellelor.embed.core.intelligence.exec.NodeRef

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import java.lang.ref.WeakReference

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Touch-event synthesis over the live view tree: tap is a full timed touch
 * sequence (ACTION_DOWN → 50ms hold → ACTION_UP) the view tree resolves via its
 * own hit-testing.
 *
 * [tapAt] resolves the [NodeRef] against the live registries first and refuses on miss.
 */
class AndroidGestureInjector(
    hostView: View,
    private val density: Float,
) : GestureInjector {

    private val hostRef: WeakReference<View> = WeakReference(hostView)

    override suspend fun tapAt(ref: NodeRef, x: Float, y: Float): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed("tapAt", "IllegalStateException", "called off the main thread")
            )
            return false
        }
        // Refuse a stale reference before synthesizing anything; a View host's nodes live in the
        // View registry.
        val composeNode = AndroidNodeRegistry.resolve(ref.rawId, ref.generation) != null
        if (!composeNode) AndroidViewNodeRegistry.resolve(ref.rawId, ref.generation) ?: return false
        val host = hostRef.get() ?: return false
        // Dispatch through the Compose root, falling back to the host itself; a View node through
        // the content root, whose local coordinates are the capture's.
        val root = if (composeNode) {
            ComposeSemanticsAccess.allComposeRoots(host).firstOrNull()
                ?: ComposeSemanticsAccess.findComposeRoot(host) ?: host
        } else {
            ComposeSemanticsAccess.hostContentRootOf(host)
        }
        val px = AndroidUnits.dpToPx(x, density)
        val py = AndroidUnits.dpToPx(y, density)
        val downTime = SystemClock.uptimeMillis()

        var down: MotionEvent? = null
        var up: MotionEvent? = null
        try {
            down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, px, py, 0)
            root.dispatchTouchEvent(down)
            delay(TAP_HOLD_MS)
            val upTime = downTime + TAP_HOLD_MS
            up = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, px, py, 0)
            return root.dispatchTouchEvent(up)
        } catch (error: Throwable) {
            // ACTION_CANCEL so a mid-synthesis failure / cancellation never leaves the
            // view tree holding a pressed state.
            withContext(NonCancellable) {
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, px, py, 0)
                    .also { root.dispatchTouchEvent(it) }.recycle()
            }
            throw error
        } finally {
            down?.recycle()
            // `up` is null if the sequence failed before ACTION_UP was obtained.
            up?.recycle()
        }
    }

    companion object {
        /** Hold between ACTION_DOWN and ACTION_UP. */
        const val TAP_HOLD_MS = 50L
    }
}
