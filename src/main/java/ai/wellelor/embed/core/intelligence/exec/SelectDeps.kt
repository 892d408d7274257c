package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.runtime.CancelSignal
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * Inputs for [executeSelect]: the live explorer, the I/O seams (capture, the strategy dispatch, the
 * settle gate), and the match/cancel policy.
 */
class SelectDeps(
    val explorer: Explorer,
    val capture: suspend () -> UiSnapshot?,
    val tap: suspend (ExecContext) -> ExecutorResult,
    val dispatcher: ActionDispatcher,
    val generation: () -> Long,
    val settle: suspend (Long) -> Unit = {},
    val settleMs: Long = 300L,
    val matchStrategy: SelectMatch = SelectMatch.CASCADE,
    val gestureInjector: GestureInjector? = null,
    val signal: CancelSignal = CancelSignal.NONE,
)
