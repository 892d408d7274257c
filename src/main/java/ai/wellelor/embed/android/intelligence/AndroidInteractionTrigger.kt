/*
 * Turns new values of an interaction StateFlow into PushReason.INTERACTION pushes while installed.
 * install launches a collector in the given scope and keeps its Job. uninstall cancels that Job
 * and resets the field, so a later install can start a fresh collector.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.tracking.ClickEventTracker
import ai.wellelor.embed.core.intelligence.runtime.PushReason
import ai.wellelor.embed.core.intelligence.runtime.PushTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * User-interaction [PushTrigger]: fires [PushReason.INTERACTION] on every
 * [ClickEventTracker] interaction signal.
 */
public class AndroidInteractionTrigger(
    private val scope: CoroutineScope,
    private val interactions: StateFlow<Long> = ClickEventTracker.interactions,
) : PushTrigger {

    override val name: String = "interaction"

    /**
     * Non-null only between install and uninstall.
     */
    private var collector: Job? = null

    override fun install(fire: (PushReason) -> Unit) {
        collector =
            scope.launch {
                // drop(1): only interactions AFTER install count.
                interactions.drop(1).collect { fire(PushReason.INTERACTION) }
            }
    }

    override fun uninstall() {
        // When install was never called, this does nothing.
        collector?.cancel()
        collector = null
    }
}
