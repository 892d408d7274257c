/*
 * Bundles one resolved settings object per action kind, plus a scrollToFind flag that defaults to
 * true when omitted.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedActionsConfig(
    val scrollTo: ResolvedScrollToConfig,
    val scrollAndHighlight: ResolvedScrollAndHighlightConfig,
    val navigate: ResolvedNavigateConfig,
    val click: ResolvedClickConfig,
    val focus: ResolvedFocusConfig,
    val fill: ResolvedFillConfig,
    val clear: ResolvedClearConfig,
    val select: ResolvedSelectConfig,
    val scrollToFind: Boolean = true,
)
