package ai.wellelor.embed.core.intelligence.exec

/**
 * Bounded back-stack of activated tab node ids; the oldest entries are dropped once
 * [capacity] is exceeded.
 */
class NavStack(private val capacity: Int = 32) {
    private val entries = ArrayDeque<String>()

    fun current(): String? = entries.lastOrNull()
    fun previous(): String? = if (entries.size >= 2) entries[entries.size - 2] else null
    val depth: Int get() = entries.size

    fun onTabActivated(tabStableId: String) {
        // Only consecutive repeats are skipped, so A, B, A keeps all three entries.
        if (entries.lastOrNull() == tabStableId) return
        entries.addLast(tabStableId)
        // With the default capacity of 32, a 33rd entry evicts the oldest.
        while (entries.size > capacity) entries.removeFirst()
    }

    fun popCurrent() {
        // Popping an empty stack is a no-op.
        entries.removeLastOrNull()
    }

    fun clear() = entries.clear()

    /** Copy of the entries, oldest first. */
    fun snapshot(): List<String> = entries.toList()
}
