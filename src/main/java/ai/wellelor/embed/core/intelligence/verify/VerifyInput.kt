/*
 * Bundles an action with the UI snapshots taken before and after it, plus an optional node, find
 * target and expected text.
 */
package ai.wellelor.embed.core.intelligence.verify

import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

class VerifyInput(
    val action: String,
    val before: UiSnapshot,
    val after: UiSnapshot,
    val beforeNode: UiNode? = null,
    val target: FindTarget? = null,
    val expectedText: String? = null,
)
