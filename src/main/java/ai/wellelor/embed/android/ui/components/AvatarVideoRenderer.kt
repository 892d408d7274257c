/*
 * Hosts a LiveKit TextureViewRenderer inside Compose through AndroidView. The given video track is
 * attached when the view is created, and it is detached and released when the view leaves
 * composition. The factory and release lambdas are remembered so AndroidView sees stable
 * callbacks. The key on the track tears down the old view before a new track is attached.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.logging.EmbedLog

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

import livekit.org.webrtc.RendererCommon

/**
 * Composable for rendering LiveKit avatar video tracks
 *
 * Uses TextureViewRenderer for video rendering
 * Automatically handles lifecycle and track attachment
 */
@Composable
fun AvatarVideoRenderer(
    track: VideoTrack,
    liveKitService: LiveKitService,
    modifier: Modifier = Modifier,
    scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
) {
    // Force remount (and re-attach) when the track changes.
    key(track) {
        val factory =
            remember(liveKitService, scalingType, track) {
                { ctx: Context ->
                    TextureViewRenderer(ctx).apply {
                        // Initialisation through the service comes first, and the track adds the
                        // view as a renderer last, after scaling and mirroring are set.
                        liveKitService.initVideoRenderer(this)
                        setScalingType(scalingType)
                        setMirror(false)
                        track.addRenderer(this)
                        EmbedLog.provider("avatar video renderer attached")
                    }
                }
            }
        val release =
            remember(track) {
                { view: TextureViewRenderer ->
                    track.removeRenderer(view)
                    // The view is released after removeRenderer, so the track stops feeding it
                    // before it is torn down.
                    view.release()
                    EmbedLog.provider("avatar video renderer released")
                }
            }
        AndroidView(
            factory = factory,
            modifier = modifier,
            onRelease = release,
        )
    }
}
