package ai.wellelor.embed.android.intelligence

import android.view.View
import java.lang.ref.WeakReference

/**
 * rawId → live [View] map of the latest View capture: the twin of [AndroidNodeRegistry] for
 * classic View hosts. A publish is stamped with [AndroidNodeRegistry.currentGeneration], so a ref
 * resolves only while that generation is still current; a later Compose publish invalidates it.
 * Values are weak: the live tree owns its views.
 */
internal object AndroidViewNodeRegistry {

    private val lock = Any()
    private var entries: Map<String, WeakReference<View>> = HashMap()
    private var generation: Long = -1L

    /** Republish the registry from one View capture pass. */
    fun publish(views: List<Pair<String, View>>) {
        synchronized(lock) {
            val fresh = HashMap<String, WeakReference<View>>(views.size)
            for ((rawId, view) in views) fresh[rawId] = WeakReference(view)
            entries = fresh
            generation = AndroidNodeRegistry.currentGeneration
        }
    }

    /**
     * Resolve [rawId] under [generation]. Null when the generation was superseded or the view has
     * been collected.
     */
    fun resolve(rawId: String, generation: Long): View? {
        synchronized(lock) {
            if (generation != this.generation || generation != AndroidNodeRegistry.currentGeneration) return null
            return entries[rawId]?.get()
        }
    }
}
