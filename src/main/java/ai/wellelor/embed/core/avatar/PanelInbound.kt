package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

import kotlinx.serialization.json.JsonObject

/**
 * Parsed inbound panel message. A panel arrives as `type:'panel'` with an
 * envelope-level `display` of `card` (floating overlay) or anything else
 * (full page).
 *
 * - [Card]: a `type:'panel'` envelope with `display == 'card'`.
 * - [FullScreenPage]: a `type:'panel'` envelope whose `display` is anything other
 *   than `'card'` (an absent `display` counts as `fullScreen`).
 * - [Close]: a `type:'panel_close'` message — the agent dismissed the panel.
 * - [Malformed]: a `type:'panel'` envelope missing its `panel.root`.
 */
@EmbedInternalApi
public sealed class PanelInbound {
    /**
     * Only cards carry a recommendation. It is null when absent or when it lacks text.
     */
    public data class Card(
        val panelId: String?,
        val root: JsonObject,
        val recommendation: PanelRecommendation?,
    ) : PanelInbound()

    /**
     * Also produced when display is absent or holds any value other than "card".
     */
    public data class FullScreenPage(val panelId: String?, val root: JsonObject) : PanelInbound()

    public data class Close(val panelId: String?) : PanelInbound()

    /**
     * Carries no id because parsing stops before panel.id is read.
     */
    public object Malformed : PanelInbound()
}
