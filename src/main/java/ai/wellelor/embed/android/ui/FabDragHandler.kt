/*
 * Pointer-input handler that lets the user drag the expanded widget vertically and stores the
 * clamped offset in offsetYState.
 */
package ai.wellelor.embed.android.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

private class FabDragHandler(
    private val isExpandedState: State<Boolean>,
    private val travelY:         Float,
    private val offsetYState:    MutableFloatState,
) {
    suspend fun PointerInputScope.invoke() {
        // The expanded flag is read once when this block starts, so a later change only counts
        // once pointer input restarts; when collapsed, no detector is installed. Example: travelY
        // 300, offset -250, drag -80 gives -300.
        if (isExpandedState.value) {
            // Vertical drag only, clamped between -travelY and 0.
            detectDragGestures(
                onDrag = { change, drag ->
                    change.consume()
                    offsetYState.floatValue =
                        (offsetYState.floatValue + drag.y)
                            .coerceIn(-travelY, 0f)
                },
            )
        }
    }
}
