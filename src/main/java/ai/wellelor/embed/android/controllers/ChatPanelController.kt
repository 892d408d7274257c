package ai.wellelor.embed.android.controllers

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.chat.isThirdPartyChatPanel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the host-app-registered third-party chat panel URL ([setUrl]). A URL
 * rejected by [isThirdPartyChatPanel] is ignored; a blank/null URL clears the panel.
 */
internal object ChatPanelController {

    private val _chatPanelUrl = MutableStateFlow<String?>(null)
    val chatPanelUrl: StateFlow<String?> = _chatPanelUrl.asStateFlow()

    /** Set (or with blank/null URL, clear) the third-party chat panel. */
    fun setUrl(url: String?) {
        // The trimmed value is what gets stored; a whitespace-only URL clears the panel.
        val clean = url?.trim()
        if (clean.isNullOrEmpty()) {
            // Logs only when a URL was actually set.
            if (_chatPanelUrl.value != null) EmbedLog.provider("chat panel URL cleared")
            _chatPanelUrl.value = null
            return
        }
        // A rejected URL leaves the previously stored URL in place rather than clearing it.
        if (!isThirdPartyChatPanel(clean)) {
            EmbedLog.providerW("chat panel URL REJECTED — only http(s) is accepted")
            return
        }
        EmbedLog.provider("chat panel URL set (${clean.length} chars)")
        _chatPanelUrl.value = clean
    }
}
