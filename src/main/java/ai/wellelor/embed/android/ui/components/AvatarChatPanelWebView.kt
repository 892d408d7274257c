/*
 * Shows a remote web page inside Compose by hosting an Android WebView, rebuilt whenever the URL
 * changes. The factory sets up the view once per URL: page settings, a navigation filter and touch
 * handling. It stores the view in a one-slot array, which lets the dispose effect stop and destroy
 * that same view when it leaves composition or the URL changes.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.logging.EmbedLog
import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AvatarChatPanelWebView(
    url: String,
    modifier: Modifier = Modifier
) {
    // A new URL gets a fresh WebView and a fresh dispose effect.
    key(url) {
        // Hold the WebView reference in remember so we can destroy it properly.
        val webViewRef = remember { arrayOfNulls<WebView>(1) }

        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // A transparent background lets the composable behind the panel show through
                    // until the page paints its own.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)

                    settings.apply {
                        javaScriptEnabled      = true
                        domStorageEnabled      = true   // localStorage / sessionStorage
                        loadWithOverviewMode   = true
                        useWideViewPort        = true
                        allowFileAccess        = false
                        allowContentAccess     = false
                        // An https page loaded here cannot pull in http subresources.
                        mixedContentMode       = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        setGeolocationEnabled(false)
                        mediaPlaybackRequiresUserGesture = true
                    }

                    webViewClient = object : WebViewClient() {
                        /**
                         * Allow http/https navigation only; every other scheme is blocked.
                         */
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            // A link with no scheme gives null, which fails both checks, so it is
                            // blocked; an intent: or tel: link is blocked and logged the same way.
                            val scheme = request.url.scheme?.lowercase()
                            val allowed = scheme == "https" || scheme == "http"
                            if (!allowed) {
                                EmbedLog.providerW("chat panel blocked navigation scheme='$scheme'")
                            }
                            return !allowed  // return true = cancel navigation
                        }
                    }

                    // Keep the parent from intercepting touches while the chat panel is scrolled.
                    setOnTouchListener { wv, event ->
                        when (event.actionMasked) {
                            // The parent's intercept flag is set again on every move, so the
                            // parent gets touches back only after the finger lifts or the gesture
                            // is cancelled.
                            MotionEvent.ACTION_DOWN,
                            MotionEvent.ACTION_MOVE -> wv.parent?.requestDisallowInterceptTouchEvent(true)
                            MotionEvent.ACTION_UP,
                            MotionEvent.ACTION_CANCEL -> wv.parent?.requestDisallowInterceptTouchEvent(false)
                        }
                        // Returning false leaves the event unconsumed, so the WebView's own
                        // scrolling and taps still run after this listener.
                        false // let WebView handle the event
                    }
                    isVerticalScrollBarEnabled = true
                    overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS

                    // The reference lets onDispose reach the view created by this factory, since
                    // the factory result is not otherwise kept.
                    webViewRef[0] = this
                    loadUrl(url)
                }
            },
            modifier = modifier
        )

        // Call destroy() when the composable leaves composition to free native resources.
        DisposableEffect(url) {
            // The view is stopped and blanked, then detached, and only then destroyed.
            onDispose {
                webViewRef[0]?.apply {
                    stopLoading()
                    loadUrl("about:blank")
                    // Remove from parent before destroy()
                    (parent as? ViewGroup)?.removeView(this)
                    destroy()
                }
                // Clearing the slot drops the destroyed view, so a later dispose finds null and
                // does nothing.
                webViewRef[0] = null
            }
        }
    }
}
