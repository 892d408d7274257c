/*
 * Serializable card block, named "rating" when serialized, holding a rating value out of a
 * maximum.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing on decode take their defaults: value 0 out of 5, with no count or label.
 */
@Serializable
@SerialName("rating")
@EmbedInternalApi
data class RatingBlock(
    val value: Float = 0f,
    val max: Int = 5,
    val count: Int? = null,
    val label: String? = null,
) : CardBlock
