package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.runtime.CancelSignal
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * Injected dependencies for highlighting a target:
 *
 * - [sink] — the highlight overlay.
 * - [explorer] — used to re-find the target.
 * - [capture] — takes a fresh UI snapshot.
 * - [scroll] — optional scroll-to-reveal seam; `null` means no scrolling.
 * - [settle] — waits for the given number of milliseconds; defaults to a no-op.
 * - [settleMs] — the settle delay in milliseconds.
 * - [durationMs] — how long the highlight is held, in milliseconds.
 * - [signal] — the action's [CancelSignal].
 */
public class HighlightDeps(
    public val sink: HighlightSink,
    public val explorer: Explorer,
    public val capture: suspend () -> UiSnapshot,
    public val scroll: (suspend (FindTarget) -> ScrollExecution)? = null,
    public val settle: suspend (Long) -> Unit = {},
    public val settleMs: Long = 450L,
    public val durationMs: Long = 10_000L,
    public val signal: CancelSignal = CancelSignal.NONE,
)
