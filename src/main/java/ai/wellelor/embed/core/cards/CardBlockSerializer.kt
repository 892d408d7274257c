/*
 * Chooses which concrete CardBlock serializer decodes each JSON card block by reading the block's
 * type tag first, so one list of CardBlock values can mix every block kind.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

/**
 * As a JsonContentPolymorphicSerializer, it picks the strategy from the JSON content itself
 * instead of a class discriminator, then decodes that same element with the chosen serializer.
 */
@EmbedInternalApi
object CardBlockSerializer : JsonContentPolymorphicSerializer<CardBlock>(CardBlock::class) {
    // Several type tags alias the same block; missing or unrecognised tags fall back to UnknownBlock.
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<CardBlock> {
        val type = element.typeTag()
        // Matching is exact string equality, so case matters: "title" gives HeaderBlock but
        // "Title" gives UnknownBlock. Each tag appears in only one branch, so reordering the
        // branches does not change which serializer is chosen.
        return when (type) {
            "text", "body", "markdown", "paragraph" -> TextBlock.serializer()
            "header", "title" -> HeaderBlock.serializer()
            "media", "image", "hero_image", "video" -> MediaBlock.serializer()
            "list", "items", "products", "carousel" -> ListBlock.serializer()
            "actions", "ctas", "buttons" -> ActionsBlock.serializer()
            "badges", "status", "tags", "pills" -> BadgesBlock.serializer()
            "timeline", "tracker", "steps" -> TimelineBlock.serializer()
            "metrics", "kpis", "stats" -> MetricsBlock.serializer()
            "chart", "graph", "sparkline" -> ChartBlock.serializer()
            "footer", "meta" -> FooterBlock.serializer()
            "expandable", "accordion", "collapsible" -> ExpandableBlock.serializer()
            "specs", "spec_rows", "key_values", "details" -> SpecsBlock.serializer()
            "price", "pricing" -> PriceBlock.serializer()
            "rating", "reviews" -> RatingBlock.serializer()
            "divider", "separator", "spacer" -> DividerBlock.serializer()
            "progress" -> ProgressBlock.serializer()
            "chips" -> ChipsBlock.serializer()
            else -> UnknownBlock.serializer()
        }
    }
}
