/*
 * Registers one process-wide observer that ends an active voice call when the app as a whole
 * stops.
 */
package ai.wellelor.embed.android.controllers

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

object AppLifecycleController {
    private var installed = false

    // Ends an active voice call when the whole app goes to the background
    private val observer = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            if (VoiceCallController.isCallActive()) {
                VoiceCallController.endCall()
            }
        }
    }

    fun install() {
        // Repeat calls return here, so the observer is added to the process lifecycle only once.
        if (installed) return
        installed = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }
}
