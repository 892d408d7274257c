package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.NodeBounds
import androidx.compose.ui.graphics.Color

/**
 * One highlight for [HighlightOverlay]: px [bounds], colour and timings; [seq] keeps two equal
 * shows distinct.
 */
internal data class HighlightInfo(
    val bounds: NodeBounds,
    val color: Color,
    val durationMs: Long,
    val entryDurationMs: Long,
    val exitDurationMs: Long,
    val exitAnimationType: String,
    val seq: Long,
)
