/*
 * Puts the SDK's chat widget over a host app in one of two ways. The first, attach, replaces the
 * activity's Compose content with the app's content followed by the widget composable. The second,
 * attachOverlay, adds a Compose view to android.R.id.content and runs it on its own Recomposer.
 * EmbedOverlayRegistry holds that single overlay and its home root. The window and dialog
 * overloads move the overlay into another window's content root and send it back home when that
 * root detaches, so attachOverlay(activity) must run first.
 */
package ai.wellelor.embed.android

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.android.tracking.ClickEventTracker

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.ColorInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.navigation.NavController
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object EmbedProvider {

    /**
     * ARGB int default for the Java-friendly overload; it holds the same value as attach's default
     * Color.
     */
    private const val DEFAULT_ACCENT_COLOR = 0xFF6C63FF.toInt()

    /**
     * One-line entry point. Wraps your root composable so the SDK draws its
     * chat widget on top of everything else.
     *
     * @param activity Your [ComponentActivity].
     * @param appUserId Optional opaque identifier for the logged-in user.
     * @param appVersion Your app's `versionName` (e.g. `BuildConfig.VERSION_NAME`).
     * @param accentColor SDK accent colour.
     * @param visibilityConfig Optional per-route show/hide policy for the
     *   floating widget button.
     * @param navController Your app's `NavController`, if any.
     * @param content Your app's composable hierarchy.
     */
    fun attach(
        activity: ComponentActivity,
        appUserId: String = "",
        appVersion: String = "",
        accentColor: Color = Color(0xFF6C63FF),
        visibilityConfig: EmbedButtonVisibilityConfig = EmbedButtonVisibilityConfig(),
        navController: NavController? = null,
        content: @Composable () -> Unit,
    ) {
        // The version is always stored on EmbedSDK, but it is written to storage only when the SDK
        // is already initialized, so an early call leaves storage untouched.
        EmbedSDK.setAppVersion(appVersion)
        if (EmbedSDK.isInitialized()) {
            EmbedSDK.getStorageService()["app_version"] = appVersion
        }

        // simpleName is null for anonymous classes, so "unknown" is used; the same name goes to
        // the composable and to the lifecycle observer.
        val activityName = activity::class.simpleName ?: "unknown"

        // Click tracking is installed before the content is replaced.
        ClickEventTracker.install(activity)

        // setContent replaces whatever the activity showed before; the widget is emitted after
        // content() in the same composition, so it draws above the app.
        activity.setContent {
            content()
            EmbedProviderComposable(
                currentActivityName = activityName,
                appUserId = appUserId,
                accentColor = accentColor,
                visibilityConfig = visibilityConfig,
                navController = navController,
            )
        }

        // Every attach call adds its own observer, built with the same activity name and user id
        // given to the composable.
        activity.lifecycle.addObserver(AttachLifecycleObserver(activityName, appUserId))
    }

    /**
     * Mounts the embed overlay directly in the activity's content root, on top of an
     * unmodified app.
     *
     * Call it after `setContentView(...)` / `setContent { }`; the overlay is added on top
     * of `android.R.id.content`. Calling it again for the same activity while its overlay
     * is still attached returns the existing handle and ignores the new arguments.
     *
     * @param appUserId Optional opaque identifier for the logged-in user.
     * @param appVersion Your app's `versionName` (e.g. `BuildConfig.VERSION_NAME`).
     * @param accentColor SDK accent colour.
     * @param visibilityConfig Per-route show/hide policy for the floating button.
     * @param currentScreen Optional name of the screen that is shown when this mounts.
     */
    @JvmOverloads
    fun attachOverlay(
        activity: ComponentActivity,
        appUserId: String = "",
        appVersion: String = "",
        @ColorInt accentColor: Int = DEFAULT_ACCENT_COLOR,
        visibilityConfig: EmbedButtonVisibilityConfig = EmbedButtonVisibilityConfig(),
        navController: NavController? = null,
        currentScreen: String? = null,
    ): EmbedOverlayHandle {
        EmbedSDK.setAppVersion(appVersion)
        if (EmbedSDK.isInitialized()) {
            EmbedSDK.getStorageService()["app_version"] = appVersion
        }
        return mountOverlay(
            activity = activity,
            appUserId = appUserId,
            accentColor = accentColor,
            visibilityConfig = visibilityConfig,
            navController = navController,
            currentScreen = currentScreen,
        )
    }

    /**
     * Shared body of attachOverlay. It installs tracking, returns an already attached overlay, and
     * otherwise builds the view, its Recomposer and destroy cleanup, then registers the view and
     * adds it to the content root.
     */
    internal fun mountOverlay(
        activity: ComponentActivity,
        appUserId: String,
        @ColorInt accentColor: Int,
        visibilityConfig: EmbedButtonVisibilityConfig,
        navController: NavController?,
        currentScreen: String?,
    ): EmbedOverlayHandle {
        // This runs before the idempotency check, so tracking is installed again even when the
        // existing handle is returned.
        ClickEventTracker.install(activity)

        val contentRoot = activity.findViewById<ViewGroup>(android.R.id.content)!!

        // Idempotent: a second call while mounted in this activity returns the existing handle.
        EmbedOverlayRegistry.overlay()?.let { existing ->
            if (existing.handle.isAttached && existing.context === activity) {
                EmbedLog.providerW(
                    "attachOverlay: overlay already attached — returning existing handle, " +
                        "new arguments ignored",
                )
                // If the registered overlay's handle is no longer attached, or it belongs to another
                // activity, the code falls through and mounts a fresh overlay, which register then
                // records in its place.
                return existing.handle
            }
        }

        // An empty content root only logs a warning; the overlay is still mounted.
        if (contentRoot.childCount == 0) {
            EmbedLog.providerW(
                "attachOverlay called before setContentView(); the host UI will cover or remove the overlay",
            )
        }

        // The explicit screen name wins over the activity's simple name. The view and the handle
        // share this one flow, so screen updates made through the handle reach the view.
        val screenState = MutableStateFlow(
            resolveInitialScreen(currentScreen, activity::class.simpleName),
        )

        val overlayView = EmbedOverlayView(
            activity = activity,
            appUserId = appUserId,
            accentColorInt = accentColor,
            visibilityConfig = visibilityConfig,
            navController = navController,
            screenState = screenState,
        )

        // A dedicated Recomposer on the UI dispatcher drives this overlay's compositions.
        val recomposerScope = CoroutineScope(AndroidUiDispatcher.CurrentThread)
        // The Recomposer uses the scope's context, and the launched loop keeps applying changes
        // until recomposerScope is cancelled in onDestroy.
        val recomposer = Recomposer(recomposerScope.coroutineContext)
        recomposerScope.launch { recomposer.runRecomposeAndApplyChanges() }
        overlayView.recomposerScope = recomposerScope
        overlayView.setParentCompositionContext(recomposer)
        // The strategy disposes the composition when the view tree lifecycle is destroyed; the
        // Recomposer itself is released separately in the observer below.
        overlayView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

        val observer = object : DefaultLifecycleObserver {
            // Cleanup order is: detach the view, cancel the Recomposer scope, clear the registry
            // while it still holds this overlay, then unregister the observer so it runs only once.
            override fun onDestroy(owner: LifecycleOwner) {
                (overlayView.parent as? ViewGroup)?.removeView(overlayView)
                // Release the dedicated Recomposer.
                overlayView.recomposerScope?.cancel()
                overlayView.recomposerScope = null
                if (EmbedOverlayRegistry.overlay() === overlayView) EmbedOverlayRegistry.clear()
                owner.lifecycle.removeObserver(this)
            }
        }

        val handle = EmbedOverlayHandle(
            activity = activity,
            view = overlayView,
            screenState = screenState,
            lifecycleObserver = observer,
        )
        // The view and the handle point at each other, and this link is set before the view enters
        // the hierarchy.
        overlayView.handle = handle
        activity.lifecycle.addObserver(observer)

        // The content root is recorded as the overlay's home, which the window overload later uses
        // to send it back.
        EmbedOverlayRegistry.register(overlayView, contentRoot)
        // Added last, so it sits after the existing children and fills the root.
        contentRoot.addView(overlayView, matchParent())
        return handle
    }

    /**
     * Moves the overlay into a host-app [Dialog]'s window. Call it after the dialog is
     * shown (e.g. `onStart()`), passing the dialog's host [activity]. Returns `null` when
     * the dialog has no window yet.
     *
     * Requires a prior [attachOverlay] call for the activity.
     */
    @JvmStatic
    fun attachOverlay(
        dialog: Dialog,
        activity: ComponentActivity,
    ): EmbedOverlayHandle? {
        // A dialog has no window before it is created or shown, so the call returns null instead
        // of throwing.
        val window = dialog.window ?: run {
            EmbedLog.providerW(
                "attachOverlay(dialog): dialog has no window yet — call from onStart()/after show()",
            )
            return null
        }
        return attachOverlay(window, activity)
    }

    /**
     * Moves the mounted overlay into [window]'s content root. When that root detaches
     * (e.g. the dialog is dismissed), the overlay moves back to its registered home.
     *
     * Returns the [EmbedOverlayHandle], or `null` when no overlay is mounted yet or the
     * window has no content root.
     */
    @JvmStatic
    fun attachOverlay(
        window: Window,
        activity: ComponentActivity,
    ): EmbedOverlayHandle? {
        val overlay = EmbedOverlayRegistry.overlay() ?: run {
            EmbedLog.providerW(
                "attachOverlay(window): no overlay mounted — call attachOverlay(activity, …) first",
            )
            return null
        }
        // A window without a content root yields null with no log.
        val dialogRoot = window.findViewById<ViewGroup>(android.R.id.content) ?: return null

        // Idempotent: already inside this window's root.
        if (overlay.parent === dialogRoot) return overlay.handle

        // Track interactions on the window too, since they don't reach the activity.
        ClickEventTracker.install(window, activity)

        // Compose inside this window resolves its owners from the decor view.
        window.decorView.setViewTreeLifecycleOwner(activity)
        // All three owners come from the activity, so the overlay's composition can resolve
        // lifecycle, ViewModels and saved state from the dialog's decor view.
        window.decorView.setViewTreeViewModelStoreOwner(activity)
        window.decorView.setViewTreeSavedStateRegistryOwner(activity)

        // relocate detaches the overlay from the activity root (or from a previous dialog) before
        // adding it here.
        relocate(overlay, dialogRoot)

        // Move the overlay back home once the window's root detaches.
        dialogRoot.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            // The listener removes itself so it fires only once per attach. It moves the overlay
            // home only if it is still in this root, so an overlay already moved elsewhere is left
            // alone, and a null home leaves it where it is.
            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                if (overlay.parent === dialogRoot) {
                    EmbedOverlayRegistry.baseContentRoot()?.let { relocate(overlay, it) }
                }
            }
        })

        return overlay.handle
    }

    /**
     * Puts [overlay] into [target] and raises it above every sibling in [target].
     */
    private fun relocate(overlay: EmbedOverlayView, target: ViewGroup) {
        // The relocating flag stays true across the remove, the add and two posted frames.
        EmbedWidgetPlacement.relocating = true
        (overlay.parent as? ViewGroup)?.removeView(overlay)
        target.addView(overlay, matchParent())
        // The overlay is placed one unit above the highest sibling elevation. For siblings at 0f
        // and 4f it gets 5f; with no siblings it gets 1f.
        val siblingMax = children(target).filter { it !== overlay }
            .maxOfOrNull { it.elevation } ?: 0f
        overlay.elevation = siblingMax + 1f
        // bringToFront also makes it the last child, so it draws last among views with equal
        // elevation.
        overlay.bringToFront()
        // Clear the relocating flag only after the re-add's layout has settled.
        overlay.post { overlay.post { EmbedWidgetPlacement.relocating = false } }
    }

    /**
     * A new full-size params object is made for each addView call.
     */
    private fun matchParent() = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
    )

    /**
     * Snapshot of [group]'s children.
     */
    private fun children(group: ViewGroup): List<View> =
        (0 until group.childCount).map(group::getChildAt)
}
