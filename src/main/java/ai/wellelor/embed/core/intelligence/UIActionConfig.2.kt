package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * serializer defaults to null, so an empty JSON object still decodes.
 */
@Serializable
data class UIActionConfig(
    @SerialName("serializer")
    val serializer: SerializerConfig? = null
) {
    /**
     * Every action defaults to null, so a payload may omit any key; scrollToFind is a bare flag,
     * not a config object.
     */
    @Serializable
    data class ActionsConfig(

        @SerialName("scrollTo")
        val scrollTo: ScrollToConfig? = null,

        @SerialName("scrollAndHighlight")
        val scrollAndHighlight: ScrollAndHighlightConfig? = null,

        @SerialName("navigate")
        val navigate: NavigateConfig? = null,

        @SerialName("click")
        val click: ClickConfig? = null,

        @SerialName("focus")
        val focus: FocusConfig? = null,

        @SerialName("fill")
        val fill: FillConfig? = null,

        @SerialName("clear")
        val clear: ClearConfig? = null,

        @SerialName("select")
        val select: SelectConfig? = null,

        @SerialName("scrollToFind")
        val scrollToFind: Boolean? = null
    )

}
