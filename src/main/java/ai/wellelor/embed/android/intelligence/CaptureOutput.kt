package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.tree.OverlayMeta
import ai.wellelor.embed.core.intelligence.tree.OverlaySurface
import ai.wellelor.embed.core.intelligence.tree.RawNode
import ai.wellelor.embed.core.intelligence.tree.Viewport

/** Result of a view capture: raw nodes, viewport, overlay surfaces and each overlay's [OverlayMeta].
 *  [metas] defaults to empty. */
data class CaptureOutput(
    val nodes: List<RawNode>,
    val viewport: Viewport,
    val surfaces: List<OverlaySurface>,
    val metas: List<OverlayMeta> = emptyList(),
)
