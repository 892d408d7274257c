package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.protocol.str

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private val lenientJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Classifies a raw inbound data-channel JSON `text` as a panel message, or
 * `null` when it is malformed, not a JSON object, or any other non-panel traffic.
 */
 @EmbedInternalApi
public fun parsePanelMessage(raw: String): PanelInbound? {
    // Invalid JSON and non-object roots such as arrays or bare strings both yield null.
    val envelope = try {
        lenientJson.parseToJsonElement(raw) as? JsonObject
    } catch (_: Exception) {
        null
    } ?: return null
    return parsePanelMessage(envelope)
}

/**
 * Classifies an already-decoded inbound data-channel [JsonObject] envelope. Use this
 * when the message has already been parsed so the envelope is not re-serialized and
 * re-parsed; behavior is identical to [parsePanelMessage].
 */
 @EmbedInternalApi
public fun parsePanelMessage(json: JsonObject): PanelInbound? = when (json.str("type")) {
    "panel" -> parsePanel(json)
    "panel_close" -> PanelInbound.Close(json.str("panelId"))
    else -> null
}

private fun parsePanel(json: JsonObject): PanelInbound {
    // A broken panel gives Malformed rather than null, so callers can tell it apart from unrelated
    // traffic.
    val panel = json["panel"] as? JsonObject ?: return PanelInbound.Malformed
    val root = panel["root"] as? JsonObject ?: return PanelInbound.Malformed
    // The id comes from the nested panel and display from the envelope; panel_close instead reads
    // panelId from the envelope.
    val panelId = panel.str("id")
    val display = json.str("display") ?: "fullScreen"
    // An exact, case-sensitive match, so "Card" renders as a full page.
    return if (display == "card") {
        PanelInbound.Card(panelId, root, parseRecommendation(panel["recommendation"] as? JsonObject))
    } else {
        PanelInbound.FullScreenPage(panelId, root)
    }
}

private fun parseRecommendation(json: JsonObject?): PanelRecommendation? {
    json ?: return null
    // A recommendation without text is dropped whole, even when it has an action.
    val text = json.str("text") ?: return null
    // A non-object action becomes null; kind and channel may each be null.
    val action = (json["action"] as? JsonObject)?.let {
        PanelRecommendationAction(kind = it.str("kind"), channel = it.str("channel"))
    }
    return PanelRecommendation(text = text, icon = json.str("icon"), action = action)
}
