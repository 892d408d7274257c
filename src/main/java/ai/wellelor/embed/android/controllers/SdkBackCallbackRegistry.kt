package ai.wellelor.embed.android.controllers

import androidx.activity.OnBackPressedCallback

/**
 * Process-lifetime registry of the SDK's `OnBackPressedCallback`, so
 * callers can temporarily suppress it via [withSdkBackSuppressed].
 */
object SdkBackCallbackRegistry {

    @Volatile
    private var callback: OnBackPressedCallback? = null

    /**
     * There is a single slot, so the most recent register replaces any earlier callback.
     */
    fun register(cb: OnBackPressedCallback) {
        callback = cb
    }

    fun unregister(cb: OnBackPressedCallback) {
        // The identity check keeps a stale unregister from clearing a newer registration.
        if (callback === cb) callback = null
    }

    /**
     * Disable the registered SDK callback for the duration of [block].
     * `OnBackPressedDispatcher` skips disabled callbacks, so back
     * presses dispatched inside [block] reach the other handlers
     * instead of the SDK one. Re-enables it afterwards if it was enabled.
     */
    fun <T> withSdkBackSuppressed(block: () -> T): T {
        // A snapshot is taken so the same instance is re-enabled even if registration changes
        // during the block.
        val cb = callback
        // A callback that was already disabled stays disabled afterwards.
        val wasEnabled = cb?.isEnabled == true
        if (wasEnabled) cb!!.isEnabled = false
        return try {
            block()
        } finally {
            // Runs even when block throws, so the callback is not left disabled.
            if (wasEnabled) cb!!.isEnabled = true
        }
    }
}
