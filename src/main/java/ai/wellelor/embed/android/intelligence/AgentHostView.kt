package ai.wellelor.embed.android.intelligence

import android.view.View
import java.lang.ref.WeakReference

/** Weak holder of the host view the agent runtime was last attached to. */
internal object AgentHostView {

    @Volatile
    private var ref: WeakReference<View>? = null

    /** The held view, or null once it is collected or before any [update]. */
    val current: View? get() = ref?.get()

    fun update(view: View) {
        ref = WeakReference(view)
    }
}
