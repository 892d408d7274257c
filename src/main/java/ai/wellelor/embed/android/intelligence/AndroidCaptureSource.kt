package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.intelligence.capture.CaptureRequest
import ai.wellelor.embed.core.intelligence.capture.CaptureResult
import ai.wellelor.embed.core.intelligence.capture.NativeSnapshotSource
import ai.wellelor.embed.core.intelligence.capture.SecureSurfaceProbe
import ai.wellelor.embed.core.intelligence.tree.OverlaySurface

import android.os.Looper
import android.view.View

import java.lang.ref.WeakReference

/**
 * [NativeSnapshotSource] for Android mounts: for each capture, routes to the
 * matching substrate via [captureBySubstrate].
 *
 * The [SecureSurfaceProbe] (default [AndroidSecureSurfaceProbe]) suppresses every
 * capture while the surface is `FLAG_SECURE`.
 *
 * `hostView` is `WeakReference`-held so this source never retains a detached view.
 */
class AndroidCaptureSource(
    hostView: View,
    private val secureProbe: SecureSurfaceProbe = AndroidSecureSurfaceProbe(hostView),
) : NativeSnapshotSource {

    private val hostRef: WeakReference<View> = WeakReference(hostView)

    /** Overlay surfaces recorded by the latest [captureWithSurfaces]. */
    var lastSurfaces: List<OverlaySurface> = emptyList()
        private set

    override fun capture(request: CaptureRequest, callback: (CaptureResult) -> Unit) {
        val host = hostRef.get() ?: run {
            callback(CaptureResult.Failure("host_gone")); return
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed("capture", "IllegalStateException", "called off the main thread")
            )
            callback(CaptureResult.Failure("off_main_thread")); return
        }
        // Identify-and-suppress: never read a FLAG_SECURE frame.
        if (secureProbe.isSecure()) {
            EmbedLog.uiTree("capture SUPPRESSED — surface is FLAG_SECURE")
            callback(CaptureResult.Failure("secure_surface")); return
        }

        val density = host.resources.displayMetrics.density
        val output = run {
            try {
                captureBySubstrate(host, density)
            } catch (error: Throwable) {
                SubstrateFaultRecorder.record(
                    SubstrateFault.TypedAccessFailed("capture", error::class.simpleName ?: "Throwable", error.message ?: "no message")
                )
                callback(CaptureResult.Failure("capture_threw")); return
            }
        }
        if (output.nodes.isEmpty()) {
            callback(CaptureResult.Failure("empty_tree")); return
        }
        callback(
            CaptureResult.Success(
                output.nodes, output.viewport, output.metas,
            )
        )
    }

    /**
     * Selects the snapshot substrate for the current mount: no Compose roots → the
     * View snapshot; Compose roots present → the Compose snapshot.
     */
    private fun captureBySubstrate(host: View, density: Float): CaptureOutput {
        if (ComposeSemanticsAccess.allComposeRoots(host).isNotEmpty()) {
            return AndroidSnapshotSource.capture(host, density)
        }
        // Clear the node index before a View capture.
        AndroidNodeRegistry.publish(emptyList())
        return AndroidViewSnapshotSource.capture(host, density)
    }

    /**
     * Captures through the Compose snapshot and records the overlay surfaces in
     * [lastSurfaces].
     */
    fun captureWithSurfaces(request: CaptureRequest, callback: (CaptureResult) -> Unit) {
        val host = hostRef.get() ?: run {
            callback(CaptureResult.Failure("host_gone")); return
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            callback(CaptureResult.Failure("off_main_thread")); return
        }
        if (secureProbe.isSecure()) {
            EmbedLog.uiTree("capture SUPPRESSED — surface is FLAG_SECURE")
            callback(CaptureResult.Failure("secure_surface")); return
        }
        val output = AndroidSnapshotSource.capture(host, host.resources.displayMetrics.density)
        lastSurfaces = output.surfaces
        if (output.nodes.isEmpty()) {
            callback(CaptureResult.Failure("empty_tree"))
        } else {
            callback(CaptureResult.Success(output.nodes, output.viewport, output.metas))
        }
    }
}
