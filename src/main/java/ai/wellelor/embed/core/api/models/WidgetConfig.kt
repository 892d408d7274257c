/*
 * Describes the widget's configuration as a serializable data class with optional fields, where
 * each JSON key matches its property name.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WidgetConfig @JvmOverloads constructor(
    @SerialName("agentAvatar")
    val agentAvatar: AgentAvatar? = null,
    @SerialName("agentTextContent")
    val agentTextContent: AgentTextContent? = null,
    @SerialName("colorPalette")
    val colorPalette: ColorPalette? = null,
    @SerialName("collapsedView")
    val collapsedView: CollapsedViewConfig? = null,
    @SerialName("position")
    val position: PositionConfig? = null,
    @SerialName("mediaMode")
    val mediaMode: String? = null,
    @SerialName("avatarSurface")
    val avatarSurface: String? = null
)
