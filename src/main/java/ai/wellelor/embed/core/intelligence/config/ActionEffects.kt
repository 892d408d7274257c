/*
 * Bundles the highlight, active-border, awakening and FAB animation settings into one immutable
 * value.
 */
package ai.wellelor.embed.core.intelligence.config

public data class ActionEffects(
    val highlight: HighlightEffect,
    val activeBorder: ActiveBorderEffect,
    val awakening: AwakeningEffect,
    val fab: FabAnimation,
)
