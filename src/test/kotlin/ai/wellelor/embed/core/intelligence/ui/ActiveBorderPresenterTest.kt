/*
 * Checks that a presenter attached after its controller was already shown and force-dismissed
 * still reports a mounted, non-fading border on the next show.
 */
package ai.wellelor.embed.core.intelligence.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test

class ActiveBorderPresenterTest {

    @Test
    fun `a presenter attached to a controller with earlier dismisses mounts on the next show`() {
        // Unconfined runs work launched in this scope on the calling thread, so the state can be
        // read right after show().
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val controller = ActiveBorderController().apply { show(); dismiss(force = true) }
        val presenter = ActiveBorderPresenter(scope).apply { attach(controller) }
        controller.show()
        assertEquals(ActiveBorderState(mounted = true, fadingOut = false), presenter.state.value)
        scope.cancel()
    }
}
