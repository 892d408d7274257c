package ai.wellelor.embed.android

import java.util.Collections

/** Mutable widget placement and relocation state. */
object EmbedWidgetPlacement {
    @Volatile var offsetX: Float = 0f
    @Volatile var offsetY: Float = 0f
    @Volatile var isOnLeft: Boolean = false
    @Volatile var wasVisible: Boolean = false
    @Volatile var wasVisibleOn: String? = null       // per-route: widget was visible on this route
    @Volatile var currentGroupId: String? = null
    @Volatile var groupEnteredAtMs: Long = 0
    /**
     * Single calls are synchronized; iterating needs a manual lock on the set.
     */
    val sessionShownGroups: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    @Volatile var relocating: Boolean = false  // re-entry guard for relocation
}
