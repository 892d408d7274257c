/*
 * Compose disposal result that detaches an avatar back callback when its effect leaves
 * composition.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.controllers.SdkBackCallbackRegistry
import androidx.compose.runtime.DisposableEffectResult

internal class AvatarBackCallbackDisposable(
    private val backCallback: AvatarBackCallback
) : DisposableEffectResult {
    /**
     * Detaches the callback from both the SDK registry and its back dispatcher, so no back press
     * reaches it after disposal.
     */
    override fun dispose() {
        SdkBackCallbackRegistry.unregister(backCallback)
        backCallback.remove()
    }
}
