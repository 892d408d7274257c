package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * The executor outcome plus the resolved node and snapshot, when available.
 */
class ScrollExecution(
    val result: ExecutorResult,
    val node: UiNode? = null,
    val snapshot: UiSnapshot? = null,
)
