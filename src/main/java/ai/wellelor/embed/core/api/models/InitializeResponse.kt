package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Response model for initialization endpoint
 */
@Serializable
data class InitializeResponse @JvmOverloads constructor(
    val token: String? = null,
    val expiresAt: Long? = null,
    val apiKey: String? = null,
    @SerialName("server_url") val serverUrl: String? = null,
    val config: Map<String, String> = emptyMap(),
    @SerialName("widget_config") val widgetConfig: WidgetConfig? = null,
    @SerialName("action_config") val actionConfig: JsonElement? = null
)
