package ai.wellelor.embed.core.intelligence.runtime

/**
 * Guarded frame emitter.
 *
 * Frames are forwarded to [sink] only while [isCurrent] returns true.
 * [isCurrent] is re-read on EVERY emission; frames emitted while it returns
 * false are dropped and counted in [dropped].
 *
 * The frame is typed [Any], so this guard stays payload-agnostic.
 */
class ScopedEmitter(
    private val isCurrent: () -> Boolean,
    private val sink: (Any) -> Unit,
) {
    var dropped: Int = 0
        /**
         * Only emit changes this count.
         */
        private set

    fun emit(frame: Any) {
        if (!isCurrent()) {
            dropped++
            return
        }
        // Exceptions from the sink reach the caller of emit and leave dropped unchanged.
        sink(frame)
    }
}
