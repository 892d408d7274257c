package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * One serialized node of the wire model. Field order is the wire order.
 */
@EmbedInternalApi
@Serializable
data class WireNode(
    val id: String,
    val role: String = "",
    val testId: String? = null,
    val text: String = "",
    val value: String? = null,
    val placeholder: String? = null,
    val subtreeText: String? = null,
    val actions: List<String> = emptyList(),
    val tappable: Boolean = false,
    val editable: Boolean = false,
    val scrollable: Boolean = false,
    val visible: Boolean = true,
    val visibleFraction: Double? = null,
    val selected: Boolean = false,
    val checked: String? = null,
    val secure: Boolean = false,
    val bounds: List<Float>? = null,
    val parentId: String? = null,
    val depth: Int = 0,
    val layer: Int = 0,
)
