/*
 * Controls an overlay view attached to an activity: changing the current screen name and tearing
 * the overlay down. The activity and view are held weakly, and detach always runs on the main
 * thread.
 */
package ai.wellelor.embed.android

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.ref.WeakReference

/** 悬浮窗控制器:运行期间改当前屏幕、拆除悬浮窗。 */
public class EmbedOverlayHandle internal constructor(
  activity: ComponentActivity,
  view: EmbedOverlayView,
  private val screenState: MutableStateFlow<String>,
  private val lifecycleObserver: DefaultLifecycleObserver,
) {
  private val activityRef = WeakReference(activity)
  private val viewRef = WeakReference(view)

  /**
   * Becomes false after detach, because the cleared reference then yields null.
   */
  public val isAttached: Boolean
    get() = viewRef.get()?.parent != null

  public var currentScreen: String
    get() = screenState.value
    set(screenName) {
      screenState.value = screenName
      // 同步到全局 SDK 的当前屏。
      EmbedSDK.setCurrentScreen(screenName)
    }

  public fun detach() {
    runOnMainThread {
      // Returns early once the view is gone, so repeated detach calls do nothing.
      val view = viewRef.get() ?: return@runOnMainThread
      (view.parent as? ViewGroup)?.removeView(view)
      view.disposeComposition()
      // 解绑 composition 后取消并置空 recomposerScope,避免残留协程。
      view.recomposerScope?.cancel()
      view.recomposerScope = null
      // 全局注册表仍指向本悬浮窗时才清空。
      if (EmbedOverlayRegistry.overlay() === view) EmbedOverlayRegistry.clear()
      activityRef.get()?.lifecycle?.removeObserver(lifecycleObserver)
      viewRef.clear()
    }
  }

  private fun runOnMainThread(block: () -> Unit) {
    // Runs inline on the main thread; from other threads it posts, so teardown finishes later.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
  }
}
