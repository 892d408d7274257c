package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MetricsBlock — a block of KPI / stat tiles.
 *
 * `columns` is how many tiles per row. Icon + delta are optional per tile.
 *
 * `@EmbedInternalApi` marks the block data model as internal.
 */
@Serializable
@SerialName("metrics")
@EmbedInternalApi
data class MetricsBlock(
    val columns: Int = 3,
    val items: List<Metric> = emptyList(),
) : CardBlock
