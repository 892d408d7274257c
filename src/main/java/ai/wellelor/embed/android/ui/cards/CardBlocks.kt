/*
 * Turns typed card blocks into Compose UI and turns taps on them into CardEvent values.
 * CardBlockView picks a layout by block type and reads colors, typography, spacing and the event
 * handler from composition locals, so it needs those locals provided above it. Every tap builds a
 * CardEvent, either through toEvent from the block's action or through a fallback such as
 * OpenMedia or SelectItem, and passes it to that one handler. ExpandableBlock draws its children
 * by calling CardBlockView again with the same card id. The shared pieces (CardText, CardIcon,
 * StepDot, Stars, ActionButton, BadgePill, ChipView) hold the styling rules that every block uses.
 */
package ai.wellelor.embed.android.ui.cards

import ai.wellelor.embed.core.cards.ActionStyle
import ai.wellelor.embed.core.cards.ActionsBlock
import ai.wellelor.embed.core.cards.ActionsLayout
import ai.wellelor.embed.core.cards.Badge
import ai.wellelor.embed.core.cards.BadgesBlock
import ai.wellelor.embed.core.cards.CardAction
import ai.wellelor.embed.core.cards.CardBlock
import ai.wellelor.embed.core.cards.ChartBlock
import ai.wellelor.embed.core.cards.ChartKind
import ai.wellelor.embed.core.cards.Chip
import ai.wellelor.embed.core.cards.ChipsBlock
import ai.wellelor.embed.core.cards.CustomEventAction
import ai.wellelor.embed.core.cards.DividerBlock
import ai.wellelor.embed.core.cards.ExpandableBlock
import ai.wellelor.embed.core.cards.FooterBlock
import ai.wellelor.embed.core.cards.HeaderBlock
import ai.wellelor.embed.core.cards.ListBlock
import ai.wellelor.embed.core.cards.ListItem
import ai.wellelor.embed.core.cards.ListLayout
import ai.wellelor.embed.core.cards.MediaBlock
import ai.wellelor.embed.core.cards.MetricsBlock
import ai.wellelor.embed.core.cards.PriceBlock
import ai.wellelor.embed.core.cards.ProgressBlock
import ai.wellelor.embed.core.cards.RatingBlock
import ai.wellelor.embed.core.cards.SendMessageAction
import ai.wellelor.embed.core.cards.SpecsBlock
import ai.wellelor.embed.core.cards.StepState
import ai.wellelor.embed.core.cards.TextBlock
import ai.wellelor.embed.core.cards.TimelineBlock
import ai.wellelor.embed.core.cards.TimelineOrientation
import ai.wellelor.embed.core.cards.Tone
import ai.wellelor.embed.core.cards.UnknownBlock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The event an action raises for card [cardId]; null for an action kind the SDK does not know. */
internal fun CardAction.toEvent(cardId: String): CardEvent? = when (this) {
    // A reply with no message text sends its label, which is what the user tapped.
    is SendMessageAction -> CardEvent.SendMessage(cardId, message.ifBlank { label }, payload)
    is CustomEventAction -> CardEvent.Custom(cardId, event, payload)
    else -> null
}

/** Draws [iconRef] through the host's [LocalCardIconRenderer]; nothing when none is provided. */
@Composable
private fun CardIcon(iconRef: String?, tint: Color, size: Dp = 16.dp) {
    // Both a null iconRef and a missing renderer draw nothing. The default size is 16dp, and
    // callers pass 24, 14 or 12dp where a block needs another size.
    if (iconRef != null) LocalCardIconRenderer.current?.invoke(iconRef, tint, size)
}

@Composable
private fun CardText(text: String?, style: TextStyle, color: Color, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) {
    // A null or blank text adds no Text at all, so optional fields leave no empty line and use up
    // no spacedBy gap in the parent. Ellipsis only shows when a caller sets maxLines below the
    // Int.MAX_VALUE default.
    if (!text.isNullOrBlank()) Text(text, modifier, color = color, style = style, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** Draws one block of card [cardId]; [hero] enlarges the header title. */
@Composable
internal fun CardBlockView(cardId: String, block: CardBlock, hero: Boolean = false) {
    // All four come from composition locals, so a caller must provide them. Every event raised
    // inside this block, nested ones included, goes to onEvent.
    val colors = LocalCardColors.current
    val type = LocalCardTypography.current
    val spacing = LocalCardSpacing.current
    val onEvent = LocalCardEventHandler.current
    // The when has no else branch, so a new block kind stops compiling until it is drawn here.
    when (block) {
        is TextBlock -> Text(
            markdownLite(block.markdown, colors),
            color = when {
                // Muted is checked first, so a muted block with a DANGER tone still draws in
                // textMuted. NEUTRAL uses the plain text color rather than colors.tone.
                block.muted -> colors.textMuted
                block.tone == Tone.NEUTRAL -> colors.text
                else -> colors.tone(block.tone)
            },
            style = type.body, maxLines = block.maxLines, overflow = TextOverflow.Ellipsis,
        )
        is HeaderBlock -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
            // The row runs avatar, icon, then the text column, which takes the remaining width
            // through weight(1f), and ends with the badge. The avatar is clipped to a 40dp circle.
            block.avatar?.let { CardImage(it, Modifier.size(40.dp).clip(CircleShape)) }
            CardIcon(block.icon, colors.accent, 24.dp)
            Column(Modifier.weight(1f)) {
                // The eyebrow is uppercased before CardText checks it; an uppercased blank string
                // is still blank, so it is still skipped.
                CardText(block.eyebrow?.uppercase(), type.eyebrow, colors.accent)
                CardText(block.title, if (hero) type.heroTitle else type.title, colors.text)
                CardText(block.subtitle, type.subtitle, colors.textMuted)
            }
            block.badge?.let { BadgePill(it) }
        }
        is MediaBlock -> Column(verticalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
            // An explicit action replaces the default OpenMedia event. An action kind that toEvent
            // does not know returns null, so it also falls back to OpenMedia rather than making
            // the image dead.
            val event = block.action?.toEvent(cardId) ?: CardEvent.OpenMedia(cardId, block.media)
            // The box height comes from its width and the media's aspect ratio. For example, a
            // width of 300 at ratio 1.5 gives a height of 200.
            Box(
                Modifier.fillMaxWidth().aspectRatio(block.media.aspectRatio).clip(RoundedCornerShape(spacing.innerRadius))
                    .clickable { onEvent(event) },
            ) {
                CardImage(block.media, Modifier.fillMaxSize())
                // Badges sit over the image's top-start corner, spaced by half the tight gap.
                Row(Modifier.padding(spacing.tightGap), horizontalArrangement = Arrangement.spacedBy(spacing.tightGap / 2)) {
                    block.badges.forEach { BadgePill(it) }
                }
                // The gradient fades from transparent to the surface color behind the overlay text
                // so it reads over the image. It is drawn only when at least one overlay text
                // exists.
                if (block.overlayTitle != null || block.overlaySubtitle != null) {
                    Column(
                        Modifier.align(Alignment.BottomStart).fillMaxWidth()
                            .background(Brush.verticalGradient(listOf(Color.Transparent, colors.surface)))
                            .padding(spacing.cardPadding),
                    ) {
                        CardText(block.overlayTitle, type.title, colors.text)
                        CardText(block.overlaySubtitle, type.subtitle, colors.textMuted)
                    }
                }
            }
            // The caption sits below the clickable box, so tapping it raises no event.
            CardText(block.caption, type.subtitle, colors.textFaint)
        }
        is ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
            CardText(block.title, type.label, colors.textMuted)
            // A carousel scrolls sideways through fixed 160dp tiles. Any other layout stacks
            // full-width rows.
            if (block.layout == ListLayout.CAROUSEL) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
                    block.items.forEach { ListItemView(cardId, it, tile = true) }
                }
            } else {
                block.items.forEach { ListItemView(cardId, it, tile = false) }
            }
        }
        is ActionsBlock -> when (block.layout) {
            // ROW gives every button an equal share of the width, COLUMN stretches each one across
            // the full width, and WRAP keeps each at its natural width and wraps onto new lines.
            ActionsLayout.ROW -> Row(horizontalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
                block.items.forEach { ActionButton(cardId, it, Modifier.weight(1f)) }
            }
            ActionsLayout.COLUMN -> Column(verticalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
                block.items.forEach { ActionButton(cardId, it, Modifier.fillMaxWidth()) }
            }
            ActionsLayout.WRAP -> FlowRow(
                horizontalArrangement = Arrangement.spacedBy(spacing.tightGap),
                verticalArrangement = Arrangement.spacedBy(spacing.tightGap),
            ) {
                block.items.forEach { ActionButton(cardId, it) }
            }
        }
        is BadgesBlock -> FlowRow(
            horizontalArrangement = Arrangement.spacedBy(spacing.tightGap / 2),
            verticalArrangement = Arrangement.spacedBy(spacing.tightGap / 2),
        ) {
            block.items.forEach { CardBlockSlots.badgePill(it) }
        }
        is ChipsBlock -> FlowRow(
            horizontalArrangement = Arrangement.spacedBy(spacing.tightGap / 2),
            verticalArrangement = Arrangement.spacedBy(spacing.tightGap / 2),
        ) {
            block.items.forEach { CardBlockSlots.chipView(it) }
        }
        is TimelineBlock -> Column(verticalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
            CardText(block.title, type.label, colors.textMuted)
            // In the horizontal timeline each step gets an equal column. The connector after a
            // step's dot fills the rest of that column in the step's own state color, so a DONE
            // step followed by a CURRENT one draws a success-colored line. The last step has no
            // connector.
            if (block.orientation == TimelineOrientation.HORIZONTAL) {
                Row {
                    block.steps.forEachIndexed { i, step ->
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                StepDot(step.state)
                                if (i < block.steps.lastIndex) {
                                    Box(Modifier.weight(1f).height(2.dp).background(colors.step(step.state)))
                                }
                            }
                            CardText(step.label, type.value, colors.text)
                            CardText(step.detail, type.footer, colors.textMuted)
                        }
                    }
                }
            } else {
                // The vertical timeline follows the same connector rule: the line under each dot,
                // except the last, takes that step's state color.
                block.steps.forEachIndexed { i, step ->
                    // Intrinsic height lets the connector line run the full height of the step text.
                    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
                        Column(Modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                            StepDot(step.state)
                            if (i < block.steps.lastIndex) {
                                Box(Modifier.weight(1f).width(2.dp).background(colors.step(step.state)))
                            }
                        }
                        // The bottom padding separates consecutive steps, and the connector
                        // stretches through it because the row height is intrinsic.
                        Column(Modifier.padding(bottom = spacing.tightGap)) {
                            CardText(step.label, type.value, colors.text)
                            CardText(step.detail, type.subtitle, colors.textMuted)
                        }
                    }
                }
            }
        }
        is MetricsBlock -> Column(verticalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
            // chunked throws for sizes below 1, so a zero or negative column count is raised to
            // one column.
            val columns = block.columns.coerceAtLeast(1)
            // For example, 5 metrics in 2 columns make rows of 2, 2 and 1. The last row gets one
            // Spacer.
            block.items.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
                    row.forEach { metric ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(spacing.innerRadius))
                                .background(colors.innerFill).padding(spacing.tightGap + 2.dp),
                        ) {
                            CardIcon(metric.icon, colors.accent)
                            CardText(metric.label, type.label, colors.textMuted, maxLines = 1)
                            CardText(metric.value, type.metric, colors.text, maxLines = 1)
                            CardText(metric.delta, type.footer, colors.tone(metric.deltaTone))
                        }
                    }
                    // Empty slots keep the last row's tiles the same width as the full rows.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        is ChartBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                CardText(block.title, type.label, colors.textMuted, Modifier.weight(1f))
                CardText(block.valueLabel, type.value, colors.text)
            }
            val color = colors.tone(block.tone)
            Canvas(Modifier.fillMaxWidth().height(64.dp)) {
                // y maps the smallest point to the bottom edge and the largest to the top. For
                // points [2, 4, 6] on a 64px canvas, lo is 2 and span is 4, so the y values are
                // 64, 32 and 0. A flat series gets a span of 1, so every point lands on the bottom
                // edge.
                val lo = block.points.min()
                val span = (block.points.max() - lo).takeIf { it > 0f } ?: 1f
                fun y(v: Float) = size.height - (v - lo) / span * size.height
                if (block.kind == ChartKind.BAR) {
                    // Each bar takes the middle 70% of its slot, with 15% margins on both sides.
                    // For example, a width of 300 with 5 points gives 60px slots and 42px bars,
                    // starting at i*60+9.
                    val slot = size.width / block.points.size
                    block.points.forEachIndexed { i, v ->
                        // Bars start at the baseline, so the smallest value still shows a sliver.
                        val top = minOf(y(v), size.height - 2.dp.toPx())
                        drawRoundRect(
                            color, Offset(i * slot + slot * 0.15f, top), Size(slot * 0.7f, size.height - top),
                            CornerRadius(2.dp.toPx()),
                        )
                    }
                } else {
                    // Points spread from x = 0 to the full width. For example, 4 points on a 300px
                    // width sit at x = 0, 100, 200 and 300.
                    val step = size.width / (block.points.size - 1)
                    val path = Path()
                    block.points.forEachIndexed { i, v -> if (i == 0) path.moveTo(0f, y(v)) else path.lineTo(i * step, y(v)) }
                    drawPath(path, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
                }
            }
            if (block.labels.isNotEmpty()) {
                // SpaceBetween puts the first label at the left edge and the last at the right.
                // The labels are spaced evenly and are not placed under individual points.
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    block.labels.forEach { CardText(it, type.footer, colors.textFaint) }
                }
            }
            CardText(block.caption, type.footer, colors.textMuted)
        }
        is FooterBlock -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            CardIcon(block.icon, colors.textFaint, 12.dp)
            // Blank parts are dropped and the rest are joined with " · ", so a source and a note
            // give "source · note". When all three are blank the empty result is skipped by
            // CardText.
            CardText(
                listOfNotNull(block.source, block.timestamp, block.note).filter { it.isNotBlank() }.joinToString(" · "),
                type.footer, colors.textFaint,
            )
        }
        is ExpandableBlock -> Column(
            Modifier.clip(RoundedCornerShape(spacing.innerRadius)).border(1.dp, colors.innerBorder, RoundedCornerShape(spacing.innerRadius)),
        ) {
            // Keying on block resets the open state to block.expanded whenever a different block
            // value arrives. A toggle lasts while the same block stays in composition.
            var open by remember(block) { mutableStateOf(block.expanded) }
            Row(
                Modifier.fillMaxWidth().heightIn(min = spacing.minTouch).clickable { open = !open }.padding(horizontal = spacing.cardPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    CardText(block.title, type.value, colors.text)
                    CardText(block.subtitle, type.footer, colors.textMuted)
                }
                // The arrow turns 180° to point up while the section is open.
                Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.rotate(if (open) 180f else 0f), tint = colors.textMuted)
            }
            AnimatedVisibility(open) {
                Column(
                    Modifier.padding(start = spacing.cardPadding, end = spacing.cardPadding, bottom = spacing.cardPadding),
                    verticalArrangement = Arrangement.spacedBy(spacing.blockGap),
                ) {
                    // Nested blocks are drawn with hero off and the parent's cardId, so their
                    // events carry the outer card's id.
                    block.blocks.forEach { CardBlockView(cardId, it) }
                }
            }
        }
        is SpecsBlock -> Column(verticalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
            CardText(block.title, type.label, colors.textMuted)
            // The same column guard and Spacer padding as the metrics grid apply here.
            val columns = block.columns.coerceAtLeast(1)
            block.rows.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.blockGap)) {
                    row.forEach { spec ->
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            CardIcon(spec.icon, colors.textMuted, 14.dp)
                            CardText(spec.label, type.subtitle, colors.textMuted, Modifier.weight(1f))
                            // A NEUTRAL tone keeps the value in the plain text color; other tones
                            // tint it.
                            CardText(spec.value, type.value, if (spec.tone == Tone.NEUTRAL) colors.text else colors.tone(spec.tone))
                        }
                    }
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        is PriceBlock -> Column(verticalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacing.tightGap)) {
                CardText(block.current, type.price, colors.text)
                // The original price uses Text directly with a strikethrough, so it is drawn
                // whenever it is non-null, even if blank.
                block.original?.let {
                    Text(it, color = colors.textFaint, style = type.subtitle.copy(textDecoration = TextDecoration.LineThrough))
                }
                // A discount label is always shown as a SUCCESS-toned badge.
                block.discountLabel?.let { BadgePill(Badge(it, Tone.SUCCESS)) }
            }
            CardText(block.note, type.footer, colors.textMuted)
            // The optional action spans the full width below the price row.
            block.action?.let { ActionButton(cardId, it, Modifier.fillMaxWidth()) }
        }
        is RatingBlock -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Stars(block.value, block.max)
            // String.format rounds to one decimal in the default locale, so 4.56 shows as "4.6",
            // and some locales use a comma.
            CardText("%.1f".format(block.value), type.value, colors.text)
            // A count shows in parentheses, so 120 becomes "(120)".
            block.count?.let { CardText("($it)", type.footer, colors.textMuted) }
            CardText(block.label, type.footer, colors.textMuted)
        }
        is DividerBlock -> Row(
            Modifier.padding(vertical = block.spacing.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.tightGap),
        ) {
            // With a label, two weighted dividers center it between lines. Without a label there
            // is one full line. With line off, only the label shows.
            if (block.line) HorizontalDivider(Modifier.weight(1f), color = colors.innerBorder)
            if (block.label != null) {
                CardText(block.label, type.footer, colors.textFaint)
                if (block.line) HorizontalDivider(Modifier.weight(1f), color = colors.innerBorder)
            }
        }
        is ProgressBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                CardText(block.label, type.label, colors.textMuted, Modifier.weight(1f))
                CardText(block.valueLabel, type.value, colors.text)
            }
            val mod = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape)
            // An indeterminate bar ignores value.
            if (block.indeterminate) {
                LinearProgressIndicator(mod, color = colors.tone(block.tone), trackColor = colors.innerFill)
            } else {
                // The value is clamped, so 1.4 draws a full bar and -0.2 an empty one.
                LinearProgressIndicator({ block.value.coerceIn(0f, 1f) }, mod, color = colors.tone(block.tone), trackColor = colors.innerFill)
            }
        }
        is UnknownBlock -> Unit
    }
}

/** A timeline step's color: done is success, current the accent, failed danger. */
private fun CardColors.step(state: StepState): Color = when (state) {
    StepState.DONE -> success
    StepState.CURRENT -> accent
    // Upcoming steps use the inner border color, which also draws their ring in StepDot.
    StepState.UPCOMING -> innerBorder
    StepState.FAILED -> danger
}

@Composable
private fun StepDot(state: StepState) {
    val color = LocalCardColors.current.step(state)
    // Steps still to come are drawn as rings, the rest as filled dots.
    val dot = Modifier.size(12.dp).clip(CircleShape)
    Box(if (state == StepState.UPCOMING) dot.border(2.dp, color, CircleShape) else dot.background(color))
}

/** [max] stars, filled up to [value] rounded to the nearest whole star. */
@Composable
private fun Stars(value: Float, max: Int, size: Dp = 16.dp) {
    val colors = LocalCardColors.current
    Row {
        // Star i is filled when value is at least i + 0.5. With value 3.5 and max 5, four stars
        // fill; with 3.4, three do.
        repeat(max) { i ->
            Icon(Icons.Filled.Star, null, Modifier.size(size), tint = if (value >= i + 0.5f) colors.warning else colors.innerBorder)
        }
    }
}

/** One list entry: a row with a thumbnail, or a [tile] with the media on top for carousels. */
@Composable
private fun ListItemView(cardId: String, item: ListItem, tile: Boolean) {
    val colors = LocalCardColors.current
    val type = LocalCardTypography.current
    val spacing = LocalCardSpacing.current
    val onEvent = LocalCardEventHandler.current
    val shape = RoundedCornerShape(spacing.innerRadius)
    // The clip comes before the background and click, so both the fill and the ripple stay inside
    // the rounded shape. With no action, or one toEvent does not know, a tap sends SelectItem with
    // the item id.
    val click = Modifier.clip(shape).background(colors.innerFill).clickable {
        onEvent(item.action?.toEvent(cardId) ?: CardEvent.SelectItem(cardId, item.id))
    }
    // The same detail content is used in both the tile and the row layout; only its container
    // differs.
    val details: @Composable () -> Unit = {
        CardText(item.title, type.value, colors.text, maxLines = 2)
        CardText(item.subtitle, type.subtitle, colors.textMuted, maxLines = 2)
        item.rating?.let { Stars(it, 5, 12.dp) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CardText(item.price, type.value, colors.text)
            item.originalPrice?.let {
                Text(it, color = colors.textFaint, style = type.footer.copy(textDecoration = TextDecoration.LineThrough))
            }
        }
        item.badge?.let { BadgePill(it) }
    }
    if (tile) {
        Column(click.width(160.dp)) {
            // In a tile the media spans the full width at its own aspect ratio. In a row it
            // becomes a 56dp thumbnail.
            item.media?.let { CardImage(it, Modifier.fillMaxWidth().aspectRatio(it.aspectRatio)) }
            Column(Modifier.padding(spacing.tightGap), verticalArrangement = Arrangement.spacedBy(4.dp)) { details() }
        }
    } else {
        Row(
            click.fillMaxWidth().padding(spacing.tightGap),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.tightGap + 2.dp),
        ) {
            item.media?.let { CardImage(it, Modifier.size(56.dp).clip(RoundedCornerShape(spacing.innerRadius / 2))) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) { details() }
            // Trailing text appears only in the row layout.
            CardText(item.trailing, type.label, colors.textMuted)
        }
    }
}

/** A pill button whose colors follow the action's [ActionStyle]. */
@Composable
internal fun ActionButton(cardId: String, action: CardAction, modifier: Modifier = Modifier) {
    val colors = LocalCardColors.current
    val spacing = LocalCardSpacing.current
    val onEvent = LocalCardEventHandler.current
    val shape = RoundedCornerShape(spacing.pillRadius)
    // Each style sets a fill and a content color. GHOST has a transparent fill, so only its
    // accent-colored label and icon show.
    val (fill, content) = when (action.style) {
        ActionStyle.PRIMARY -> colors.accent to colors.onAccent
        ActionStyle.SECONDARY -> colors.innerFill to colors.text
        ActionStyle.GHOST -> Color.Transparent to colors.accent
        ActionStyle.DESTRUCTIVE -> colors.danger to Color.White
    }
    Row(
        modifier.heightIn(min = spacing.minTouch).clip(shape).background(fill)
            .then(if (action.style == ActionStyle.SECONDARY) Modifier.border(1.dp, colors.innerBorder, shape) else Modifier)
            .clickable { action.toEvent(cardId)?.let(onEvent) }
            .padding(horizontal = spacing.cardPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        // Only the two known action types can carry an icon; any other action draws just its
        // label.
        CardIcon((action as? SendMessageAction)?.icon ?: (action as? CustomEventAction)?.icon, content)
        Text(action.label, color = content, style = LocalCardTypography.current.button, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A [Badge] as a small pill tinted by its tone; [Badge.outlined] draws a ring instead of a fill. */
@Composable
fun BadgePill(badge: Badge) {
    val colors = LocalCardColors.current
    val tone = colors.tone(badge.tone)
    val shape = RoundedCornerShape(LocalCardSpacing.current.pillRadius)
    Row(
        Modifier.clip(shape)
            .then(if (badge.outlined) Modifier.border(1.dp, tone, shape) else Modifier.background(tone.copy(alpha = 0.18f)))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        CardIcon(badge.icon, tone, 12.dp)
        Text(badge.text, color = tone, style = LocalCardTypography.current.footer, maxLines = 1)
    }
}

/** A [Chip]: neutral fill and border, label in its tone's color. */
@Composable
fun ChipView(chip: Chip) {
    val colors = LocalCardColors.current
    // A NEUTRAL chip label uses the plain text color; other tones tint it.
    val color = if (chip.tone == Tone.NEUTRAL) colors.text else colors.tone(chip.tone)
    val shape = RoundedCornerShape(LocalCardSpacing.current.pillRadius)
    Row(
        Modifier.clip(shape).background(colors.innerFill).border(1.dp, colors.innerBorder, shape)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        CardIcon(chip.icon, color, 12.dp)
        Text(chip.label, color = color, style = LocalCardTypography.current.footer, maxLines = 1)
    }
}
