package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Drives a scrollable container along its axis.
 */
@EmbedInternalApi
interface Scroller {

    /**
     * This is the axis scrollBy moves along. The other members default to unknown, so an
     * implementation needs only this and scrollBy.
     */
    val axis: ScrollAxis

    /**
     * Scroll the container by [delta].
     */
    suspend fun scrollBy(delta: Int)

    /**
     * Best-effort offset reading. `null` = don't know.
     */
    fun currentOffset(): Int? = null

    /**
     * Whether the container can move further in the requested [sign] direction.
     * `null` = backend can't tell.
     */
    fun canScroll(sign: Int): Boolean? = null
}
