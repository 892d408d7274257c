package ai.wellelor.embed.android.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Consumes every pointer change on the Initial pass until all pointers are
 * up, so the gesture does not reach the content underneath.
 */
internal suspend fun AwaitPointerEventScope.consumeGesture() {
    // The pressed check runs after consuming, so the final all-up event is consumed too.
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}
