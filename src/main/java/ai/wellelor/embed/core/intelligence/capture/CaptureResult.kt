package ai.wellelor.embed.core.intelligence.capture

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.tree.OverlayMeta
import ai.wellelor.embed.core.intelligence.tree.RawNode
import ai.wellelor.embed.core.intelligence.tree.Viewport

/**
 * Outcome of a capture call: either the captured nodes + viewport, or a [Failure] with a
 * human-readable reason.
 */
@EmbedInternalApi
sealed class CaptureResult {
    /**
     * Sealed with only these two subclasses, so a `when` over Success and Failure is exhaustive
     * without an else branch.
     */
    data class Success(
        val nodes: List<RawNode>,
        val viewport: Viewport,
        // Overlay metadata; empty by default.
        val overlays: List<OverlayMeta> = emptyList(),
    ) : CaptureResult()
    data class Failure(val reason: String) : CaptureResult()
}
