package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.explore.ScanConfig
import ai.wellelor.embed.core.intelligence.explore.ScanDirection
import ai.wellelor.embed.core.intelligence.protocol.FindTarget

/**
 * edgePadding applies on both sides. Vertical alignment adds the bottom chrome inset to the far
 * side. With alignIterations 0 the result carries no snapshot.
 */
public class ScrollOptions(
    /** What to scroll to. */
    public val target: FindTarget,
    public val direction: ScanDirection = ScanDirection.BOTH,
    public val scanConfig: ScanConfig = ScanConfig(),
    /** Scroll step override in px. `null` keeps the default step. */
    public val stepPixels: Int? = null,
    /** Edge padding in px — the margin kept from the viewport edge when
     *  aligning. */
    public val edgePadding: Double = DEFAULT_EDGE_PADDING,
    /** Maximum correction scrolls per axis after the reveal step. 0 disables
     *  alignment. */
    public val alignIterations: Int = DEFAULT_ALIGN_ITERATIONS,
    /** Where the target should land ([ScrollAlign]); the cross axis always
     *  uses `NEAREST`. */
    public val align: ScrollAlign = ScrollAlign.NEAREST,
)
