package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Axis-aligned bounding rectangle in dp with a top-left origin:
 * {x} = `left`, {y} = `top`, {x + width} = `right`, {y + height} = `bottom`.
 */
@EmbedInternalApi
public data class Bounds(
    public val left: Float,
    public val top: Float,
    public val right: Float,
    public val bottom: Float,
) {
    /**
     * No ordering check is made, so width and height come out negative when right < left or bottom
     * < top.
     */
    public val width: Float get() = right - left
    public val height: Float get() = bottom - top

    public companion object {
        /** Builds [Bounds] from arguments given in top, left, bottom, right order. */
        public fun fromTlbr(top: Float, left: Float, bottom: Float, right: Float): Bounds =
            Bounds(left = left, top = top, right = right, bottom = bottom)

        /** Builds a dp [Bounds] from raw device pixels by dividing by [density]. */
        public fun fromPixels(
            leftPx: Float,
            topPx: Float,
            rightPx: Float,
            bottomPx: Float,
            density: Float,
        ): Bounds {
            // A zero density would turn every edge into Infinity or NaN. Example: 300 px at
            // density 2.0 gives 150 dp.
            require(density > 0f) { "density must be positive, was $density" }
            return Bounds(
                left = leftPx / density,
                top = topPx / density,
                right = rightPx / density,
                bottom = bottomPx / density,
            )
        }
    }
}
