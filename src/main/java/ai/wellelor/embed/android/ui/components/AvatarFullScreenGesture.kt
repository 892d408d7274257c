package ai.wellelor.embed.android.ui.components

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler for the full-screen avatar: waits on each gesture
 * through [awaitEachGestureSilently].
 */
internal suspend fun awaitAvatarFullScreenGesture(pointerInputScope: PointerInputScope) {
    // Takes the scope as a parameter and calls its extension.
    pointerInputScope.awaitEachGestureSilently()
}
