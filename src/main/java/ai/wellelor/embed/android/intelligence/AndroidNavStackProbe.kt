package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.exec.NavStackProbe
import android.os.Looper
import androidx.navigation.NavController
import java.lang.ref.WeakReference

/**
 * [NavStackProbe] over a weakly-held Jetpack [NavController].
 *
 * [canPop] is probed via `previousBackStackEntry` — non-null means a back
 * would pop. Off the main thread, with the controller gone, or on failure it
 * answers `true`.
 */
internal class AndroidNavStackProbe(navController: NavController) : NavStackProbe {

    /**
     * Held weakly so this probe never keeps the controller alive.
     */
    private val ref = WeakReference(navController)

    override fun canPop(): Boolean {
        // Whenever the stack cannot be inspected, the answer is true, meaning a back is assumed to
        // pop.
        if (Looper.myLooper() != Looper.getMainLooper()) return true
        val controller = ref.get() ?: return true
        return try {
            controller.previousBackStackEntry != null
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * Pops this controller's back stack. Main-thread only; returns false
     * off the main thread, when the controller is gone, or on failure.
     */
    public fun goBack(): Boolean {
        // Unlike canPop, every failure path here answers false, so no pop is reported unless one
        // happened.
        if (Looper.myLooper() != Looper.getMainLooper()) return false
        val controller = ref.get() ?: return false
        return try {
            // False when the back stack had nothing to pop.
            controller.popBackStack()
        } catch (_: Throwable) {
            false
        }
    }
}
