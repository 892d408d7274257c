/*
 * Handles back presses by closing avatar mode with the MINIMIZE source; it is created disabled, so
 * it acts only once enabled elsewhere.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.core.avatar.AvatarCloseSource
import androidx.activity.OnBackPressedCallback

internal class AvatarBackCallback : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        AvatarModeController.close(AvatarCloseSource.MINIMIZE)
    }
}
