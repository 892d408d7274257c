package ai.wellelor.embed.core.intelligence.config

/**
 * Equality compares flags, colors and effects, so it relies on their own equals.
 */
data class ResolvedActionConfig(
  val flags: ActionFlags,
  val colors: ActionColors,
  val effects: ActionEffects
)
