/*
 * Holds one serializable record of a tree node: its text, interaction flags, tree position and
 * when and how often it was seen.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id, firstSeen, lastSeen and seenCount has a default, so decoding accepts
 * input that lacks them, while a missing one of those four fails. SerialName stores testId under
 * the key "identifier".
 */
@EmbedInternalApi
@Serializable
data class CachedNode(
    val id: String,
    val role: String = "",
    @SerialName("identifier") val testId: String? = null,
    val text: String = "",
    val value: String? = null,
    val placeholder: String? = null,
    @SerialName("subtree_text") val subtreeText: String? = null,
    val actions: List<String> = emptyList(),
    val tappable: Boolean = false,
    val editable: Boolean = false,
    val scrollable: Boolean = false,
    val visible: Boolean = true,
    @SerialName("visible_fraction") val visibleFraction: Double? = null,
    val selected: Boolean = false,
    val checked: String? = null,
    val secure: Boolean = false,
    val bounds: List<Float>? = null,
    @SerialName("parent_id") val parentId: String? = null,
    val depth: Int = 0,
    val layer: Int = 0,
    @SerialName("_firstSeen") val firstSeen: String,
    @SerialName("_lastSeen") val lastSeen: String,
    @SerialName("_seenCount") val seenCount: Int,
)
