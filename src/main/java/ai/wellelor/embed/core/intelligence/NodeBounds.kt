/*
 * Stores a rectangle's integer edges and derives its size and midpoint from them.
 */
package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

@Serializable
data class NodeBounds(val top: Int, val left: Int, val bottom: Int, val right: Int) {
    val width get() = right - left
    val height get() = bottom - top
    /**
     * Integer division truncates: left 10, right 15 gives centerX 12.
     */
    val centerX get() = left + width / 2
    val centerY get() = top + height / 2
}
