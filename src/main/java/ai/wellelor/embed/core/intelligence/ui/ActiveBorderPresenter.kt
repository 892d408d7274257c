package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Presenter for the active border: turns controller commands into mount / fade state, enforces a
 * watchdog, and waits [postHoldMs] before a non-forced fade-out. No Compose types.
 *
 * Counters drive it:
 *  - a new [ActiveBorderController.show] mounts the border (and arms the watchdog);
 *  - a new [ActiveBorderController.dismiss] starts a fade; the overlay is dropped once the engine
 *    reports the fade-out settled via [onFadeOutSettled].
 */
@EmbedInternalApi
class ActiveBorderPresenter(
    private val scope: CoroutineScope,
    private val postHoldMs: Long = activeBorderPostHoldMs(),
    private val watchdogMs: Long = activeBorderWatchdogMs(),
) {
    private val _state = MutableStateFlow(ActiveBorderState())
    val state: StateFlow<ActiveBorderState> = _state.asStateFlow()

    private var seenShow = 0L
    private var seenDismiss = 0L

    private var watchdog: Job? = null
    private var dismissJob: Job? = null
    private var collector: Job? = null

    /** Attach to the shared [controller]'s commands. Detaches any previous collector first. */
    fun attach(controller: ActiveBorderController) {
        collector?.cancel()
        collector =
            scope.launch {
                // drop(1) skips the value current at attach time, so an earlier command is not
                // replayed; its counters are taken as seen.
                controller.commands.value.let { seenShow = it.showCount; seenDismiss = it.dismissCount }
                controller.commands.drop(1).collect { handle(it) }
            }
    }

    /**
     * Handle a command: mounts the border on a show, starts the fade on a dismiss. Safe to
     * call with repeated identical commands; only an advanced counter triggers work.
     */
    fun handle(command: ActiveBorderCommand) {
        // Show is handled before dismiss, so a conflated command advancing both (seen 2/1,
        // received 3/2) mounts and then starts the fade.
        if (command.showCount > seenShow) {
            seenShow = command.showCount
            mount()
        }
        // seenDismiss advances even when beginDismiss ignores it, so that dismiss never fires
        // later.
        if (command.dismissCount > seenDismiss) {
            seenDismiss = command.dismissCount
            beginDismiss(force = command.force)
        }
    }

    /** Mount immediately and arm the watchdog, a fresh show supersedes any in-flight dismiss. */
    private fun mount() {
        // A pending post-hold would otherwise fade out the border that was just shown.
        dismissJob?.cancel()
        dismissJob = null
        _state.value = ActiveBorderState(mounted = true, fadingOut = false)
        watchdog?.cancel()
        watchdog =
            scope.launch {
                delay(watchdogMs)
                // Safety net: never leave the overlay mounted indefinitely.
                _state.value = ActiveBorderState()
            }
    }

    /** Start the fade, after the post-hold unless [force] is set. */
    private fun beginDismiss(force: Boolean) {
        // A dismiss while nothing is mounted does nothing.
        if (!_state.value.mounted) return
        dismissJob?.cancel()
        dismissJob =
            scope.launch {
                if (!force) delay(postHoldMs)
                // From here the overlay stays until onFadeOutSettled clears it.
                watchdog?.cancel()
                watchdog = null
                _state.value = _state.value.copy(mounted = false, fadingOut = true)
            }
    }

    /**
     * Called on the engine's fade-out completion. Only once the border is truly gone is the
     * overlay dropped. Idempotent.
     */
    fun onFadeOutSettled(settled: Boolean) {
        // Unsettled reports, and reports when no fade is running, are ignored, so repeated calls
        // change nothing.
        if (!settled || !_state.value.fadingOut) return
        watchdog?.cancel()
        watchdog = null
        _state.value = ActiveBorderState()
    }

    /** Cancel all timers and collectors. */
    fun dispose() {
        collector?.cancel()
        watchdog?.cancel()
        dismissJob?.cancel()
        collector = null
        watchdog = null
        dismissJob = null
    }
}
