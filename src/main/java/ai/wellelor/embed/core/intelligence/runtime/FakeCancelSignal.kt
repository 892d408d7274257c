package ai.wellelor.embed.core.intelligence.runtime

/** Test double: trips cancellation after [tripAtCheck] `isCancelled` calls, or instantly via [cancel]. */
class FakeCancelSignal(private val tripAtCheck: Int = Int.MAX_VALUE) : CancelSignal {
    var checks = 0
        private set
    var tripped = false
    private val listeners = mutableListOf<() -> Unit>()

    override val isCancelled: Boolean
        get() {
            // Every read counts, so with tripAtCheck = 3 the third and later reads report cancelled.
            // Reaching the count neither sets tripped nor runs listeners.
            checks++
            return tripped || checks >= tripAtCheck
        }

    override fun onCancel(callback: () -> Unit): () -> Unit {
        // A late registration fires immediately and gets a no-op unregister.
        if (tripped) { callback(); return {} }
        listeners += callback
        return { listeners -= callback }
    }

    /** Trips the signal and notifies the registered listeners once. */
    fun cancel() {
        if (tripped) return
        tripped = true
        // Iterate a copy so a listener may unregister itself during the callback.
        listeners.toList().forEach { it() }
        listeners.clear()
    }
}
