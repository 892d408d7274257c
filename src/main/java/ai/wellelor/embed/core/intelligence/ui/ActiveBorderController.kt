package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.config.isActiveBorderGlowEnabled

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared control for the agent "active border" glow. Callers use [show] and [dismiss];
 * [ActiveBorderPresenter] reacts to the resulting [commands].
 */
@EmbedInternalApi
class ActiveBorderController {
    private val _commands = MutableStateFlow(ActiveBorderCommand())
    val commands: StateFlow<ActiveBorderCommand> = _commands.asStateFlow()

    /**
     * Mount (and start) the border. Inert when the active border glow is disabled.
     */
    fun show() {
        if (!isActiveBorderGlowEnabled()) return
        // Only showCount advances; dismissCount and force stay as the last dismiss left them.
        _commands.value = _commands.value.copy(showCount = _commands.value.showCount + 1)
    }

    /**
     * Begin (or fast-)dismiss the border. Non-suspending: the presenter handles the fade.
     */
    fun dismiss(force: Boolean = false) {
        // Each dismiss gets a fresh counter value, so a repeated dismiss still emits; force
        // replaces the previous value.
        _commands.value = _commands.value.copy(
            dismissCount = _commands.value.dismissCount + 1,
            force = force,
        )
    }
}
