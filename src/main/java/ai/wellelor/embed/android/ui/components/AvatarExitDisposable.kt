/*
 * Effect cleanup that tells AvatarModeController the avatar exit completed when it is disposed.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.controllers.AvatarModeController

import androidx.compose.runtime.DisposableEffectResult

internal class AvatarExitDisposable : DisposableEffectResult {
    override fun dispose() {
        AvatarModeController.onAvatarExitComplete()
    }
}
