/*
 * Helpers that normalise model-produced card input and prune blocks and cards that would draw
 * nothing. typeTag and stripCodeFence clean up raw text and JSON before decoding. renderable
 * filters a block list, recursing into expandable blocks. drawable applies renderable to every
 * card in a payload and keeps error cards even when they have no blocks.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Normalises a "type" tag, so " Price-Block " becomes "price_block". Returns null for a
 * non-object, a missing key, or a JSON null.
 */
internal fun JsonElement.typeTag(): String? {
    val obj = this as? JsonObject ?: return null
    return obj["type"]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.trim()
        ?.lowercase()
        ?.replace('-', '_')
        ?.replace(' ', '_')
}

/**
 * Only fenced text is changed. For example, "```json\n{..}\n```" yields "{..}". Only the first
 * matching prefix has any effect.
 */
internal fun String.stripCodeFence(): String {
    val trimmed = trim()
    if (!trimmed.startsWith("```")) return trimmed
    return trimmed
        .removePrefix("```json")
        .removePrefix("```JSON")
        .removePrefix("```")
        .removeSuffix("```")
        .trim()
}

/**
 * Drops unknown blocks and unknown actions, and any container left empty. A chart needs at least
 * two points and a rating needs a positive max. Types not listed pass through unchanged.
 */
@EmbedInternalApi
fun List<CardBlock>.renderable(): List<CardBlock> =
    mapNotNull { block ->
        when (block) {
            is UnknownBlock -> null
            is ExpandableBlock -> block.copy(blocks = block.blocks.renderable())
                .takeIf { it.blocks.isNotEmpty() }
            is ActionsBlock -> block.copy(items = block.items.filterNot { it is UnknownAction })
                .takeIf { it.items.isNotEmpty() }
            is ListBlock -> block.takeIf { it.items.isNotEmpty() }
            is SpecsBlock -> block.takeIf { it.rows.isNotEmpty() }
            is MetricsBlock -> block.takeIf { it.items.isNotEmpty() }
            is BadgesBlock -> block.takeIf { it.items.isNotEmpty() }
            is ChipsBlock -> block.takeIf { it.items.isNotEmpty() }
            is TimelineBlock -> block.takeIf { it.steps.isNotEmpty() }
            is ChartBlock -> block.takeIf { it.points.size > 1 }
            is TextBlock -> block.takeIf { it.markdown.isNotBlank() }
            is HeaderBlock -> block.takeIf { it.title.isNotBlank() || it.eyebrow != null }
            is MediaBlock -> block.takeIf {
                // A media block survives if any one of url, placeholder or alt is present.
                it.media.url.isNotBlank() || it.media.placeholder != null || it.media.alt.isNotBlank()
            }
            is PriceBlock -> block.takeIf { it.current.isNotBlank() }
            is RatingBlock -> block.takeIf { it.max > 0 }
            else -> block
        }
    }

@EmbedInternalApi
fun CardPayload.drawable(): CardPayload {
    val kept = cards.mapNotNull { card ->
        val blocks = card.blocks.renderable()
        // A card whose blocks all pruned away is dropped unless it is an ERROR card, which is kept
        // with its original blocks.
        when {
            blocks.isNotEmpty() -> card.copy(blocks = blocks)
            card.variant == CardVariant.ERROR -> card
            else -> null
        }
    }
    // Returns the same instance when nothing changed. The size check short-circuits before the
    // deeper list comparison.
    return if (kept.size == cards.size && kept == cards) this else copy(cards = kept)
}
