package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Widget positioning configuration
 */
@Serializable
data class PositionConfig(
    @SerialName("rightPadding")
    val rightPadding: Int? = null,
    @SerialName("bottomPadding")
    val bottomPadding: Int? = null,
    @SerialName("leftPadding")
    val leftPadding: Int? = null,
    @SerialName("topPadding")
    val topPadding: Int? = null,
    @SerialName("widgetPosition")
    val widgetPosition: String? = null
)
