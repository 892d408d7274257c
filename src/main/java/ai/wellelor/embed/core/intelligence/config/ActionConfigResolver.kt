/*
 * Turns a possibly null backend JSON object into a complete ResolvedActionConfig, one field at a
 * time, and keeps no state between calls. resolve first pulls out the nested groups "flags",
 * "colors" and "effects", plus the four sub-groups under "effects", through obj. Each leaf is then
 * read with a typed helper that returns null for a missing, mistyped or out-of-range value. The
 * elvis operator swaps that null for the same field of DEFAULT_ACTION_CONFIG. Booleans and numbers
 * given as JSON strings, or as JSON null, count as absent. For example, "true" and "5" fall back
 * to the default. Numbers have only a lower bound of zero, so a solidAlpha of 1.5 passes through,
 * while -1 becomes 0.95.
 */
package ai.wellelor.embed.core.intelligence.config

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Resolves a raw backend config object into a complete [ResolvedActionConfig].
 *
 * Any value missing, mistyped or out of range falls back to the matching
 * [DEFAULT_ACTION_CONFIG] value.
 */
object ActionConfigResolver {

  /** A field must be a JSON boolean; anything else is treated as absent → default. */
  private fun JsonObject.boolOrNull(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

  /** A field must be finite and non-negative; anything else falls back to default. */
  private fun JsonObject.numOrNull(key: String): Double? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
      ?.takeIf { it.isFinite() && it >= 0.0 }

  /** A gradient must be a JSON array of non-blank color strings; anything else → default. */
  private fun JsonObject.gradientOrNull(key: String): List<String>? {
    // An entry that is an object, a string, null or missing is not an array. In that case the
    // helper returns null and the caller uses the default gradient.
    val arr = this[key] as? JsonArray ?: return null
    // Bad elements are dropped one by one instead of the whole list being rejected. Only string
    // primitives with non-blank content survive, and they are not checked to be valid colours. For
    // example, ["#fff", 3, " ", null, "#000"] becomes ["#fff", "#000"].
    val result = arr.mapNotNull {
      (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.takeIf { s -> s.isNotBlank() }
    }
    // Returning null for an empty result, such as [] or [1, ""], forces the default gradient, so a
    // resolved gradient is never empty.
    return result.takeIf { it.isNotEmpty() }
  }

  /**
   * A missing or non-object entry becomes an empty object, so every later lookup on it misses and
   * takes defaults. For example, "effects": 5 leaves all four effect groups at their defaults.
   */
  private fun JsonObject.obj(key: String): JsonObject =
    this[key] as? JsonObject ?: JsonObject(emptyMap())

  /**
   * A null input returns the DEFAULT_ACTION_CONFIG instance itself. Any other input builds a new
   * instance, even when every value ends up defaulted.
   */
  fun resolve(input: JsonObject?): ResolvedActionConfig {
    // For a non-null input such as {}, the result is a new object that is equal to the defaults,
    // because data classes compare by value. A MutableStateFlow holding the defaults therefore
    // sees no change in either case.
    if (input == null) return DEFAULT_ACTION_CONFIG
    val flags = input.obj("flags")
    val colors = input.obj("colors")
    val effects = input.obj("effects")
    // Lookups are case-sensitive and only these four sub-group names are read. Any other keys
    // under "effects" are ignored.
    val hl = effects.obj("highlight")
    val ab = effects.obj("activeBorder")
    val aw = effects.obj("awakening")
    val fb = effects.obj("fab")
    // Each field takes its value from the JSON key of the same name, except syntheticDispatch,
    // which is read from the key "nativeBridge". Unknown keys in any group are ignored.
    return ResolvedActionConfig(
      flags = ActionFlags(
        actionIntelligence = flags.boolOrNull("actionIntelligence") ?: DEFAULT_ACTION_CONFIG.flags.actionIntelligence,
        awakeningEffect = flags.boolOrNull("awakeningEffect") ?: DEFAULT_ACTION_CONFIG.flags.awakeningEffect,
        activeBorderGlow = flags.boolOrNull("activeBorderGlow") ?: DEFAULT_ACTION_CONFIG.flags.activeBorderGlow,
        highlighting = flags.boolOrNull("highlighting") ?: DEFAULT_ACTION_CONFIG.flags.highlighting,
        syntheticDispatch = flags.boolOrNull("nativeBridge") ?: DEFAULT_ACTION_CONFIG.flags.syntheticDispatch,
        clickTracking = flags.boolOrNull("clickTracking") ?: DEFAULT_ACTION_CONFIG.flags.clickTracking,
        reanimated = flags.boolOrNull("reanimated") ?: DEFAULT_ACTION_CONFIG.flags.reanimated,
        localCache = flags.boolOrNull("localCache") ?: DEFAULT_ACTION_CONFIG.flags.localCache,
        cacheSync = flags.boolOrNull("cacheSync") ?: DEFAULT_ACTION_CONFIG.flags.cacheSync,
        sessionScreenshotCapture = flags.boolOrNull("sessionScreenshotCapture") ?: DEFAULT_ACTION_CONFIG.flags.sessionScreenshotCapture,
        passiveScreenshotCapture = flags.boolOrNull("passiveScreenshotCapture") ?: DEFAULT_ACTION_CONFIG.flags.passiveScreenshotCapture,
      ),
      colors = ActionColors(
        activeBorderGradient = colors.gradientOrNull("activeBorderGradient") ?: DEFAULT_ACTION_CONFIG.colors.activeBorderGradient,
        highlightGradient = colors.gradientOrNull("highlightGradient") ?: DEFAULT_ACTION_CONFIG.colors.highlightGradient,
        awakeningGradient = colors.gradientOrNull("awakeningGradient") ?: DEFAULT_ACTION_CONFIG.colors.awakeningGradient,
      ),
      effects = ActionEffects(
        highlight = HighlightEffect(
          loopMs = hl.numOrNull("loopMs") ?: DEFAULT_ACTION_CONFIG.effects.highlight.loopMs,
          breathMs = hl.numOrNull("breathMs") ?: DEFAULT_ACTION_CONFIG.effects.highlight.breathMs,
          defaultDurationMs = hl.numOrNull("defaultDurationMs") ?: DEFAULT_ACTION_CONFIG.effects.highlight.defaultDurationMs,
          minVisible = hl.numOrNull("minVisible") ?: DEFAULT_ACTION_CONFIG.effects.highlight.minVisible,
          safePad = hl.numOrNull("safePad") ?: DEFAULT_ACTION_CONFIG.effects.highlight.safePad,
          stroke = hl.numOrNull("stroke") ?: DEFAULT_ACTION_CONFIG.effects.highlight.stroke,
          cornerRadius = hl.numOrNull("cornerRadius") ?: DEFAULT_ACTION_CONFIG.effects.highlight.cornerRadius,
          shimmerWidth = hl.numOrNull("shimmerWidth") ?: DEFAULT_ACTION_CONFIG.effects.highlight.shimmerWidth,
          shimmerHeight = hl.numOrNull("shimmerHeight") ?: DEFAULT_ACTION_CONFIG.effects.highlight.shimmerHeight,
        ),
        activeBorder = ActiveBorderEffect(
          baseDepth = ab.numOrNull("baseDepth") ?: DEFAULT_ACTION_CONFIG.effects.activeBorder.baseDepth,
          bloomDepth = ab.numOrNull("bloomDepth") ?: DEFAULT_ACTION_CONFIG.effects.activeBorder.bloomDepth,
          fadeInMs = ab.numOrNull("fadeInMs") ?: DEFAULT_ACTION_CONFIG.effects.activeBorder.fadeInMs,
          fadeOutMs = ab.numOrNull("fadeOutMs") ?: DEFAULT_ACTION_CONFIG.effects.activeBorder.fadeOutMs,
          postHoldMs = ab.numOrNull("postHoldMs") ?: DEFAULT_ACTION_CONFIG.effects.activeBorder.postHoldMs,
          watchdogMs = ab.numOrNull("watchdogMs") ?: DEFAULT_ACTION_CONFIG.effects.activeBorder.watchdogMs,
          pulseHalfMs = ab.numOrNull("pulseHalfMs") ?: DEFAULT_ACTION_CONFIG.effects.activeBorder.pulseHalfMs,
          solidAlpha = ab.numOrNull("solidAlpha") ?: DEFAULT_ACTION_CONFIG.effects.activeBorder.solidAlpha,
        ),
        awakening = AwakeningEffect(
          forwardMs = aw.numOrNull("forwardMs") ?: DEFAULT_ACTION_CONFIG.effects.awakening.forwardMs,
          reverseMs = aw.numOrNull("reverseMs") ?: DEFAULT_ACTION_CONFIG.effects.awakening.reverseMs,
          rimSpinMs = aw.numOrNull("rimSpinMs") ?: DEFAULT_ACTION_CONFIG.effects.awakening.rimSpinMs,
          deferredExpandMs = aw.numOrNull("deferredExpandMs") ?: DEFAULT_ACTION_CONFIG.effects.awakening.deferredExpandMs,
          orbSize = aw.numOrNull("orbSize") ?: DEFAULT_ACTION_CONFIG.effects.awakening.orbSize,
        ),
        fab = FabAnimation(
          breathingMs = fb.numOrNull("breathingMs") ?: DEFAULT_ACTION_CONFIG.effects.fab.breathingMs,
          breathingScale = fb.numOrNull("breathingScale") ?: DEFAULT_ACTION_CONFIG.effects.fab.breathingScale,
          expandMs = fb.numOrNull("expandMs") ?: DEFAULT_ACTION_CONFIG.effects.fab.expandMs,
          inputSectionMs = fb.numOrNull("inputSectionMs") ?: DEFAULT_ACTION_CONFIG.effects.fab.inputSectionMs,
        ),
      ),
    )
  }
}
