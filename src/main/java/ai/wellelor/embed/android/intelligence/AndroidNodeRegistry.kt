package ai.wellelor.embed.android.intelligence

import androidx.compose.ui.semantics.SemanticsNode
import java.lang.ref.WeakReference

/**
 * rawId → live [SemanticsNode] map for one **tree generation**.
 *
 * Collection republishes wholesale together with a new [currentGeneration];
 * a node resolves only while the generation it was tethered to is still
 * current — any republish invalidates older resolutions. Values are weak:
 * the live tree owns its nodes.
 */
internal object AndroidNodeRegistry {

    private val lock = Any()
    /**
     * The map is replaced whole and never mutated after it is published.
     */
    private var entries: Map<String, WeakReference<SemanticsNode>> = HashMap()

    /** Monotonic; bumps on every [publish] and [clear]. */
    @Volatile
    var currentGeneration: Long = 0L
        private set

    /** Republish the registry from one collection sweep. */
    fun publish(nodes: List<Pair<String, SemanticsNode>>) {
        synchronized(lock) {
            val fresh = HashMap<String, WeakReference<SemanticsNode>>(nodes.size)
            // A duplicate rawId keeps the last node in the list.
            for ((rawId, node) in nodes) fresh[rawId] = WeakReference(node)
            entries = fresh
            // The generation bump and the map swap share one lock, so resolve never pairs a new
            // generation with the old map.
            currentGeneration += 1
        }
    }

    /**
     * Resolve [rawId] under [generation]. Null when the generation was superseded
     * or the node has been collected.
     */
    fun resolve(rawId: String, generation: Long): SemanticsNode? {
        synchronized(lock) {
            // A node tethered at generation 3 stops resolving once a publish moves the generation
            // to 4, even if its rawId is still present.
            if (generation != currentGeneration) return null
            return entries[rawId]?.get()
        }
    }

    /** Drop everything. */
    fun clear() {
        synchronized(lock) {
            entries = HashMap()
            // The bump also makes every earlier generation fail to resolve.
            currentGeneration += 1
        }
    }

    fun size(): Int = synchronized(lock) { entries.size }
}
