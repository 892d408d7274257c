package ai.wellelor.embed.android.controllers

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.session.AgentTriggerMode
import ai.wellelor.embed.core.session.CallConfig
import ai.wellelor.embed.core.session.MediaMode
import ai.wellelor.embed.core.session.readCallConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Latches the call config from the resolved [WidgetConfig] and an action mode.
 *
 * The host app may declare an action mode via [setHostActionMode]. [latch]'s
 * [agentTriggerMode] (an explicit per-call action mode) wins over that host
 * setting. Media mode + avatar surface come from the widget config.
 */
internal object CallModeController {

    private val _config = MutableStateFlow(CallConfig.default)
    val config: StateFlow<CallConfig> = _config.asStateFlow()

    /** Host-declared action mode; null = no host setting. */
    @Volatile
    private var hostActionMode: AgentTriggerMode? = null

    /** Out-of-band host action-mode selection. Null clears it. */
    fun setHostActionMode(mode: AgentTriggerMode?) {
        // @Volatile makes this write visible to a latch running on another thread.
        hostActionMode = mode
    }

    /**
     * Latch the call mode. [agentTriggerMode] (explicit per-call action mode) wins;
     * otherwise the host-declared mode ([setHostActionMode]). media_mode +
     * avatar_surface come from [widgetConfig].
     */
    fun latch(agentTriggerMode: AgentTriggerMode? = null, widgetConfig: WidgetConfig?) {
        // Precedence: the per-call argument first, then the host setting. If both are null,
        // readCallConfig receives a null name.
        val resolvedOverride = agentTriggerMode ?: hostActionMode
        val resolved = readCallConfig(
            resolvedOverride?.name,
            widgetConfig?.mediaMode,
            widgetConfig?.avatarSurface,
        )
        _config.value = resolved
        // Only warns. The co-pilot + CHAT config is stored as resolved.
        if (resolved.isCoPilot && resolved.mediaMode == MediaMode.CHAT) {
            EmbedLog.providerW("media_mode=chat has no co-pilot surface — running as audio")
        }
        EmbedLog.provider(
            "call mode LATCHED action=${resolved.agentTriggerMode} media=${resolved.mediaMode} " +
                "surface=${resolved.configuredSurface} video=${resolved.wantsVideo} " +
                "hostMode=${resolvedOverride?.name ?: "none (default)"}"
        )
    }

    /** Reset the call mode to the default at teardown so the next session re-resolves. */
    fun release() {
        // hostActionMode is not reset here, so the host setting carries into the next session's
        // latch.
        _config.value = CallConfig.default
    }
}
