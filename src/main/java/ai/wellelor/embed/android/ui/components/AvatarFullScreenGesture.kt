package ai.wellelor.embed.android.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler for the full-screen avatar: waits on each gesture
 * through [awaitEachGestureSilently].
 */
internal suspend fun awaitAvatarFullScreenGesture(pointerInputScope: PointerInputScope) {
    // Takes the scope as a parameter and calls its extension.
    pointerInputScope.awaitEachGestureSilently()
}

/**
 * Runs [consumeGesture] for every gesture, so no touch passes through to the screen underneath.
 */
internal suspend fun PointerInputScope.awaitEachGestureSilently() = awaitEachGesture { consumeGesture() }
