/*
 * Covers two host-facing paths. checkPermissions asks for RECORD_AUDIO through an Activity but
 * only reports the current grant for a plain application Context. A call also ends when the
 * process goes to the background. The second test installs androidx.startup's provider by hand,
 * launches the example host, marks LiveKit connected, then stops the activity and waits for the
 * call to end.
 */
package ai.wellelor.embed.android.host

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.Manifest
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import androidx.activity.ComponentActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostPermissionsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun `checkPermissions prompts through an Activity and reports the grant for a plain Context`() {
        val answers = mutableListOf<Boolean>()
        // The mic isn't granted yet, so the plain Context answers false.
        EmbedSDK.checkPermissions(app) { answers += it }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        EmbedSDK.checkPermissions(activity) { answers += it }
        // The Activity call leaves a pending request, and its answer arrives only when
        // onRequestPermissionsResult is delivered below.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        // The user allows the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The result is delivered by hand with the request's own code, as the system would after
        // the prompt. The method is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        EmbedSDK.checkPermissions(app) { answers += it }
        // Order of answers: the plain Context before the grant, then the Activity prompt's result,
        // then the plain Context after the grant.
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun `the app going to the background ends an active call`() {
        // A host's merged manifest carries androidx.startup's provider, which starts the process lifecycle.
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            packageName = app.packageName
            name = InitializationProvider::class.java.name
            authority = "${app.packageName}.androidx-startup"
            metaData = bundleOf(ProcessLifecycleInitializer::class.java.name to "androidx.startup")
        })
        // setupContentProvider runs the provider's onCreate, which runs the initializer named in
        // the metaData above, so ProcessLifecycleOwner follows the activity.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val backend = EmbedBackendStub().start()
        val host = launchExample(backend)
        // LiveKit can't join a room on this JVM: the service is left as a joined room leaves it.
        LiveKitService.getInstance(app)._state.value = LiveKitState(isConnected = true)
        // One second of advanced time lets the SDK observe the connected state before isCallActive
        // is asserted.
        advance(1_000)
        assertTrue(EmbedSDK.isCallActive())

        // Stopping the only activity moves the process to the background. ProcessLifecycleOwner
        // reports this after a short delay, so the end of the call is polled rather than asserted
        // at once.
        host.pause().stop()
        waitFor("the call to end") { !EmbedSDK.isCallActive() }
        host.destroy()
        backend.stop()
    }
}
