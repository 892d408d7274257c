/*
 * Answers whether the Activity window behind a weakly held view has FLAG_SECURE set, finding the
 * Activity by unwrapping the view's Context chain. Every path that cannot reach a window flag
 * returns true.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.capture.SecureSurfaceProbe
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Reports surfaces backed by `Window.FLAG_SECURE` (DRM playback, sensitive views)
 * as secure so they are never snapshotted. A missing/undeterminable window fails
 * CLOSED (treated as secure) — we would rather skip a capture than leak protected
 * content. The view is held weakly.
 */
public class AndroidSecureSurfaceProbe(view: View) : SecureSurfaceProbe {

    private val viewRef = WeakReference(view)

    override fun isSecure(): Boolean {
        val view = viewRef.get() ?: return true // gone → fail closed
        return try {
            val activity = findActivity(view.context) ?: return true
            val window = activity.window ?: return true
            (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        } catch (_: Throwable) {
            true // can't determine → fail closed
        }
    }
}

internal fun findActivity(context: Context?): Activity? {
    var ctx = context
    var hops = 0
    // Follows baseContext through at most 16 ContextWrapper layers; a context that is neither
    // an Activity nor a wrapper, such as an Application, ends the walk with null, so isSecure
    // returns true.
    while (ctx != null && hops < 16) {
        if (ctx is Activity) return ctx
        ctx = (ctx as? ContextWrapper)?.baseContext
        hops++
    }
    return null
}
