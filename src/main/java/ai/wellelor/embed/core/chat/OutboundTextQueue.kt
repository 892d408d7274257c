package ai.wellelor.embed.core.chat

/**
 * A bounded outbound queue of typed text awaiting a live, open channel.
 *
 * Holds at most [capacity] items; [enqueue] returns `false` (the item is dropped) once full rather
 * than growing without bound.
 */
class OutboundTextQueue(val capacity: Int = DEFAULT_OUTBOUND_TEXT_CAPACITY) {
    private val items = ArrayDeque<PendingText>()

    val size: Int get() = items.size
    val isEmpty: Boolean get() = items.isEmpty()

    /** Append [item] to the back; `false` (queue unchanged) when already at [capacity]. */
    fun enqueue(item: PendingText): Boolean {
        // With `>=`, a zero or negative capacity rejects every item.
        if (items.size >= capacity) return false
        items.addLast(item)
        return true
    }

    /** Remove and return all queued items in insertion order, leaving the queue empty. */
    fun drain(): List<PendingText> {
        // The list is copied before clearing, so later enqueues never change the returned list.
        val drained = items.toList()
        items.clear()
        return drained
    }

    fun clear() = items.clear()
}
