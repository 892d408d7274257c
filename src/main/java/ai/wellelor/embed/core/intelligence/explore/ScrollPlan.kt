package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.tree.UiNode

/** Scroll containers per axis; [ordered] yields the present ones, vertical first. */
data class ScrollPlan(val vertical: UiNode?, val horizontal: UiNode?) {
    /**
     * Vertical is tried before horizontal, and absent axes are dropped.
     */
    fun ordered(): List<UiNode> = listOfNotNull(vertical, horizontal)
}
