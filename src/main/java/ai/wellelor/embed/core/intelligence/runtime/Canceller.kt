package ai.wellelor.embed.core.intelligence.runtime

import java.util.LinkedHashSet

/**
 * The settable cancellation signal. `onCancel` fires synchronously
 * (immediately if already cancelled).
 */
class Canceller : CancelSignal {
    private var cancelled: Boolean = false
    private val listeners: LinkedHashSet<() -> Unit> = linkedSetOf()

    override val isCancelled: Boolean
        get() = cancelled

    /** Mark cancelled and fire every pending listener. Idempotent. */
    fun cancel() {
        if (cancelled) return
        cancelled = true
        // Iterate a copy so a listener that unsubscribes or registers during firing doesn't
        // disturb the loop.
        for (callback in listeners.toList()) {
            try {
                callback()
            } catch (_: Throwable) {
                // A failing listener must not keep the others from firing.
            }
        }
        listeners.clear()
    }

    override fun onCancel(callback: () -> Unit): () -> Unit {
        if (cancelled) {
            // A late subscriber fires at once; nothing is stored, so its unsubscribe is a no-op.
            callback()
            return {}
        }
        listeners.add(callback)
        return { listeners.remove(callback) }
    }
}
