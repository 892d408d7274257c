/*
 * Moves the button vertically by adding drag deltas to offsetY, clamped so the whole button stays
 * within maxHeightPx. For example, maxHeightPx 1000 and buttonSizePx 100 give a range of -900 to
 * 0. isExpanded is read once per invoke, and when it is false no drag detection runs.
 */
package ai.wellelor.embed.android.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.ranges.coerceIn

/** Vertical drag gesture, active while expanded, that moves offsetY within [-(maxHeightPx - buttonSizePx), 0]. */
internal class EmbedButtonDragHandler(
    private val isExpanded: State<Boolean>,
    private val maxHeightPx: Float,
    private val buttonSizePx: Float,
    private val offsetY: MutableFloatState
) {
    suspend operator fun invoke(pointerInput: PointerInputScope) {
        if (isExpanded.value) {
            pointerInput.detectDragGestures { change, dragAmount ->
                change.consume()
                offsetY.floatValue =
                    (offsetY.floatValue + dragAmount.y)
                        .coerceIn(-(maxHeightPx - buttonSizePx), 0f)
            }
        }
    }
}
