package ai.wellelor.embed.android

import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.avatar.AvatarCloseSource
import android.annotation.SuppressLint
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Compose host view of the embed overlay: renders the provider content for the current screen.
 */
@SuppressLint("ViewConstructor")
class EmbedOverlayView(
    activity: ComponentActivity,
    val appUserId: String,
    val accentColorInt: Int,
    val visibilityConfig: EmbedButtonVisibilityConfig,
    val navController: NavController?,
    val screenState: MutableStateFlow<String>,  // current screen
) : AbstractComposeView(activity) {

    /**
     * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var handle: EmbedOverlayHandle

    var recomposerScope: CoroutineScope? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EmbedLog.provider("[Overlay] ATTACHED window=${windowToken != null} host=${context::class.simpleName}")
    }

    override fun onDetachedFromWindow() {
        EmbedLog.provider("[Overlay] DETACHED")
        super.onDetachedFromWindow()
    }

    @Composable
    override fun Content() {
        // remember runs the log only when the composition is first built, not on every
        // recomposition.
        remember { EmbedLog.provider("[Overlay] composition built") }
        // Each new value in screenState recomposes the provider content for that screen.
        val screen by screenState.collectAsState()
        EmbedProviderContent(
            screen,
            appUserId,
            Color(accentColorInt),
            visibilityConfig,
            navController,
            null,
        )
    }

    /**
     * While the avatar is fullscreen, Back minimizes it instead of reaching the host screen.
     * Other key events fall through.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && AvatarModeController.isAvatarFullScreen.value) {
            // Only the UP edge minimizes, so one Back press closes once; the DOWN edge is still
            // consumed below.
            if (event.action == KeyEvent.ACTION_UP) {
                AvatarModeController.close(AvatarCloseSource.MINIMIZE)
            }
            return true  // consume both edges: no one below sees an orphan -UP
        }
        // Non-Back keys, and Back while not fullscreen, go through normal view dispatch.
        return super.dispatchKeyEvent(event)
    }
}
