/*
 * Defines how the engine polls and subscribes to mission cancellation; throwIfCancelled aborts by
 * throwing MissionAbortException, and NONE is a signal that never cancels.
 */
package ai.wellelor.embed.core.intelligence.runtime

/**
 * Cancellation contract observed by the engine. [onCancel] registers a listener.
 */
interface CancelSignal {
    val isCancelled: Boolean
    fun throwIfCancelled() {
        if (isCancelled) throw MissionAbortException("cancelled")
    }
    /** Register a listener; returns a disposer. */
    fun onCancel(callback: () -> Unit): () -> Unit

    companion object {
        val NONE: CancelSignal = object : CancelSignal {
            override val isCancelled = false
            // Never fires, so the callback is dropped and the returned disposer does nothing.
            override fun onCancel(callback: () -> Unit) = { }
        }
    }
}
