/*
 * Turns window-focus changes from a StateFlow into PushReason.OVERLAY pushes while installed.
 * install starts a collector Job in the given scope, and uninstall cancels it and forgets it.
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
 * Overlay/modal [PushTrigger]: fires [PushReason.OVERLAY] on every
 * [ClickEventTracker] window-focus change after install.
 */
public class AndroidOverlayTrigger(
    private val scope: CoroutineScope,
    private val focusChanges: StateFlow<Long> = ClickEventTracker.windowFocusChanges,
) : PushTrigger {

    override val name: String = "overlay"

    private var collector: Job? = null

    override fun install(fire: (PushReason) -> Unit) {
        collector =
            scope.launch {
                // A StateFlow hands its current value to each new collector at once, so drop(1)
                // skips that value. A StateFlow also emits only changed values, so setting the
                // same value again fires nothing.
                focusChanges.drop(1).collect { fire(PushReason.OVERLAY) }
            }
    }

    override fun uninstall() {
        collector?.cancel()
        collector = null
    }
}
