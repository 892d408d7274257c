package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Color palette settings; every field is optional and defaults to null.
 */
@Serializable
public data class ColorPalette(
    @SerialName("grad1")
    public val grad1: String? = null,
    @SerialName("grad2")
    public val grad2: String? = null,
    @SerialName("backgroundColor")
    public val backgroundColor: String? = null,
    @SerialName("borderColor")
    public val borderColor: String? = null,
    @SerialName("borderRadius")
    public val borderRadius: Int? = null,
    @SerialName("buttonColor")
    public val buttonColor: String? = null,
    @SerialName("buttonTextColor")
    public val buttonTextColor: String? = null,
    @SerialName("textColor")
    public val textColor: String? = null,
    @SerialName("tooltipBackgroundColor")
    public val tooltipBackgroundColor: String? = null,
    @SerialName("tooltipTextColor")
    public val tooltipTextColor: String? = null,
    @SerialName("pulseColor")
    public val pulseColor: String? = null,
    @SerialName("fillType")
    public val fillType: String? = null
)
