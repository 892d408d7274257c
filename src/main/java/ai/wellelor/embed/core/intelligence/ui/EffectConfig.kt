/*
 * Exposes effect timings, sizes and gradient colors as top-level functions that each call
 * actionConfigStore.current() on every invocation, so a caller that stores a result keeps the
 * value from that moment. Each function converts the stored field to the Long, Int or Float its
 * callers expect. Gradients are passed through as lists of hex strings.
 */
package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.config.actionConfigStore

// === AWAKENING ===
@EmbedInternalApi fun awakeningForwardMs(): Long = actionConfigStore.current().effects.awakening.forwardMs.toLong()
/**
 * Reverse duration comes from its own field, so the two directions of the awakening sequence can
 * run for different lengths.
 */
@EmbedInternalApi fun awakeningReverseMs(): Long = actionConfigStore.current().effects.awakening.reverseMs.toLong()
@EmbedInternalApi fun awakeningDeferredExpandMs(): Long = actionConfigStore.current().effects.awakening.deferredExpandMs.toLong()
@EmbedInternalApi fun awakeningOrbSizeDp(): Float = actionConfigStore.current().effects.awakening.orbSize.toFloat()
/**
 * The sweep duration is read from the rimSpinMs field.
 */
@EmbedInternalApi fun awakeningSweepMs(): Long = actionConfigStore.current().effects.awakening.rimSpinMs.toLong()

// === FAB ===
@EmbedInternalApi fun fabBreathingMs(): Int = actionConfigStore.current().effects.fab.breathingMs.toInt()
/**
 * If the stored value is fractional, toInt truncates it toward zero.
 */
@EmbedInternalApi fun fabBreathingScale(): Float = actionConfigStore.current().effects.fab.breathingScale.toFloat()
@EmbedInternalApi fun fabExpandMs(): Int = actionConfigStore.current().effects.fab.expandMs.toInt()

// === ACTIVE BORDER TIMINGS ===
@EmbedInternalApi fun activeBorderPostHoldMs(): Long = actionConfigStore.current().effects.activeBorder.postHoldMs.toLong()
@EmbedInternalApi fun activeBorderWatchdogMs(): Long = actionConfigStore.current().effects.activeBorder.watchdogMs.toLong()

// === EFFECT COLOR GRADIENTS ===
@EmbedInternalApi fun activeBorderGradientHex(): List<String> = actionConfigStore.current().colors.activeBorderGradient
/**
 * The list is returned as stored; the hex strings are not parsed or checked here.
 */
@EmbedInternalApi fun awakeningGradientHex(): List<String> = actionConfigStore.current().colors.awakeningGradient

// === HIGHLIGHT TIMINGS ===
@EmbedInternalApi fun highlightDefaultDurationMs(): Long = actionConfigStore.current().effects.highlight.defaultDurationMs.toLong()

// === HIGHLIGHT PAINT GEOMETRY ===
@EmbedInternalApi fun highlightStroke(): Float = actionConfigStore.current().effects.highlight.stroke.toFloat()
@EmbedInternalApi fun highlightCornerRadius(): Float = actionConfigStore.current().effects.highlight.cornerRadius.toFloat()
@EmbedInternalApi fun highlightLoopMs(): Int = actionConfigStore.current().effects.highlight.loopMs.toInt()
@EmbedInternalApi fun highlightBreathMs(): Int = actionConfigStore.current().effects.highlight.breathMs.toInt()
@EmbedInternalApi fun highlightShimmerWidth(): Float = actionConfigStore.current().effects.highlight.shimmerWidth.toFloat()
/**
 * Shimmer width and height come from separate fields, so the shimmer need not be square.
 */
@EmbedInternalApi fun highlightShimmerHeight(): Float = actionConfigStore.current().effects.highlight.shimmerHeight.toFloat()
