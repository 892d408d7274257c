package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.runtime.CancelSignal
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * Dependencies for restoring a tab. [capture] takes a fresh snapshot of the screen and
 * [tap] runs a tap in the given [ExecContext].
 */
class TabRestoreDeps(
    val navStack: NavStack,
    val explorer: Explorer,
    val capture: suspend () -> UiSnapshot?,
    val tap: suspend (ExecContext) -> ExecutorResult,
    val dispatcher: ActionDispatcher,
    val generation: () -> Long,
    val probe: NavStackProbe? = null,
    val gestureInjector: GestureInjector? = null,
    val signal: CancelSignal = CancelSignal.NONE,
)
