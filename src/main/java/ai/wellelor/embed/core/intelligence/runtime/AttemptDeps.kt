package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.exec.ActionDispatcher
import ai.wellelor.embed.core.intelligence.exec.BackDeps
import ai.wellelor.embed.core.intelligence.exec.GestureInjector
import ai.wellelor.embed.core.intelligence.exec.HIGHLIGHT_MIN_VISIBLE_FRACTION
import ai.wellelor.embed.core.intelligence.exec.HighlightSink
import ai.wellelor.embed.core.intelligence.exec.ScrollAlign
import ai.wellelor.embed.core.intelligence.exec.SelectMatch
import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.explore.Scroller
import ai.wellelor.embed.core.intelligence.protocol.WireClock
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.ui.HIGHLIGHT_DEFAULT_DURATION_MS
import ai.wellelor.embed.core.intelligence.verify.Verifier

/**
 * All collaborators + seams for one mission run. The optional params default to
 * no-op / plain behavior.
 *
 * `scrollAlignFor` + `scrollToFindFor` are per-call value extractors; by default
 * they pin to center and scroll to find.
 */
class AttemptDeps(
    val capture: suspend () -> UiSnapshot?,
    val explorer: Explorer,
    val verifier: Verifier,
    val dispatcher: ActionDispatcher,
    val generation: () -> Long,
    val gestureInjector: GestureInjector? = null,
    val back: BackDeps = BackDeps(),
    /** In-app highlight feedback (see [HighlightSink]); null = silent (default). */
    val highlightSink: HighlightSink? = null,
    val sleep: suspend (Long) -> Unit,
    /**
     * Wait for the post-action UI to settle — `(floorMs, ceilingMs)`;
     * the default just delays for the floor and ignores the ceiling.
     */
    val settleForVerify: suspend (floorMs: Long, ceilingMs: Long) -> Unit = { floorMs, _ -> kotlinx.coroutines.delay(floorMs) },
    val clock: WireClock,
    val now: () -> Long,
    val onTabActivated: ((uid: String) -> Unit)? = null,
    val scrollerFor: (scrollNode: UiNode?, snapshot: UiSnapshot) -> Scroller? = { _, _ -> null },
    val crossScrollerFor: (anchor: UiNode?, snapshot: UiSnapshot) -> Scroller? = { _, _ -> null },
    /** Minimum visible fraction for highlight landing. */
    val highlightMinVisible: () -> Double = { HIGHLIGHT_MIN_VISIBLE_FRACTION },
    /** Safe pad for highlight landing. */
    val highlightSafePad: () -> Double = { 8.0 },
    /** Default highlight duration (ms). */
    val defaultHighlightDurationMs: () -> Long = { HIGHLIGHT_DEFAULT_DURATION_MS },
    /** Selection match strategy. */
    val selectMatchStrategy: () -> SelectMatch = { SelectMatch.CASCADE },
    /** Scroll landing alignment for a visibility key. */
    val scrollAlignFor: (visKey: String) -> ScrollAlign = { ScrollAlign.CENTER },
    /** Whether to scroll-to-find an off-screen target before acting. */
    val scrollToFindFor: (visKey: String) -> Boolean = { true },
)
