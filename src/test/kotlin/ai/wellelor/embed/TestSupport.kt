package ai.wellelor.embed

import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Frames run only when the clock moves: the widget's endless animations would otherwise make
 * every idle() draw frames for ever. Call before building an activity.
 */
fun pauseFrames() {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // Compose's main dispatcher lives once per JVM: it keeps the first test's Choreographer and
    // may keep a dispatch flag whose posted callback an earlier test's looper dropped, after which
    // nothing recomposes. Point it at this test's Choreographer with nothing scheduled.
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    ReflectionHelpers.setField(ui, "choreographer", Choreographer.getInstance())
    ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
}

/**
 * Moves the main looper's clock by [ms], running the tasks and frames that fall due. It moves a
 * frame at a time: a paused Choreographer draws one frame per jump of the clock, so a single long
 * jump would leave animations (and what waits for them) a frame in.
 */
fun advance(ms: Long = 50) {
    var left = ms
    while (left > 0) {
        val step = minOf(left, 16L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        left -= step
    }
}

/** Advances the main looper and polls [condition] until it holds or [timeoutMs] of real time pass. */
fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        advance()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}
