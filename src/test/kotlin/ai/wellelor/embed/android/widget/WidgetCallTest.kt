/*
 * Drives calls through the example host. It covers the mic prompt, token fetch and LiveKit connect
 * behind startCall, the card's call button with its denial handling, in-call controls, the redial
 * after a drop, and sendText's refusals. LiveKit cannot join a room here, so tests set
 * LiveKitService._state directly to the state a joined room leaves, and real connects fail with an
 * errorMessage. Each test launches the host fresh and waits for the stored user id. The service
 * state is reset to a default LiveKitState before and after each test, so a connected state never
 * leaks into the next one.
 */
package ai.wellelor.embed.android.widget

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.host.launchExample
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.android.utils.PermissionHelper
import ai.wellelor.embed.core.chat.TextSendFailure
import ai.wellelor.embed.core.chat.TextSendResult
import ai.wellelor.embed.example.ExampleActivity
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class WidgetCallTest {

    companion object {
        private lateinit var backend: EmbedBackendStub
        @BeforeClass @JvmStatic fun start() { backend = EmbedBackendStub().start() }
        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    private lateinit var controller: ActivityController<ExampleActivity>
    private val activity get() = controller.get()
    private val service get() = LiveKitService.getInstance(activity)

    @Before fun host() {
        resetWidget()
        controller = launchExample(backend)
        waitFor("the stored user id") { EmbedSDK.storedAppUserId() == "example-user" }
        // Set after launch, this clears any service state earlier tests left, since the service
        // instance is shared.
        service._state.value = LiveKitState()
    }

    @After fun close() {
        service._state.value = LiveKitState()
        controller.pause().stop().destroy()
    }

    /** The user answers the last permission prompt. */
    private fun answerPrompt(granted: Boolean) {
        // Answers the most recent request recorded on the activity, so a prompt must have been
        // raised first.
        val request = shadowOf(activity).lastRequestedPermission
        // On a grant, RECORD_AUDIO and BLUETOOTH_CONNECT are both held before the result is
        // delivered, so a later check finds them. A denial leaves the grant state unchanged.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, BLUETOOTH_CONNECT)
        // A single result code is sent, which matches the one-permission prompts these tests
        // raise.
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun `startCall asks for the mic, fetches a token and hands it to LiveKit, whose failure ends the dial`() {
        var started: Boolean? = null
        EmbedSDK.startCall(activity) { started = it }
        // startCall asks for RECORD_AUDIO alone and goes on only once the prompt is answered.
        assertEquals(RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPrompt(granted = true)
        // started turns true once the token is fetched and handed to LiveKit, even though the
        // connect fails later.
        waitFor("the token and connect") { started == true }
        assertTrue("POST token" in backend.requests)
        // The dial is over when LiveKit reports an error and is no longer connecting, and
        // isCallActive then reads false.
        waitFor("LiveKit to fail here") { service.state.value.errorMessage != null && !service.state.value.isConnecting }
        assertFalse(EmbedSDK.isCallActive())
    }

    @Test
    fun `the card call button - a denial, then the mic-denied dialog, then a dial that shows its failure`() {
        // Clearing the stored denial makes the first tap raise the system prompt rather than the
        // dialog.
        PermissionHelper.clearMicDenied(activity)
        EmbedSDK.expandWidget()
        waitFor("the card") { shows(activity, "Talk to Ava") }
        click(activity, "Start call")
        answerPrompt(granted = false)
        // The denial is remembered, so the next tap shows the explanation dialog instead of
        // prompting.
        assertTrue(PermissionHelper.wasMicDeniedBefore(activity))

        click(activity, "Start call")
        waitFor("the mic-denied dialog") { shows(activity, "Microphone Permission Required") }
        click(activity, "Not now")
        // Not now closes the dialog without requesting the permission again.
        waitFor("the dialog to close") { !shows(activity, "Microphone Permission Required") }

        // The user allows the mic in Settings and comes back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, BLUETOOTH_CONNECT)
        // With the permission held, the tap dials directly. The first 20 characters of the error
        // are matched on the card, which stays open.
        click(activity, "Start call")
        waitFor("the failed dial on the card") {
            val error = service.state.value.errorMessage
            error != null && shows(activity, error.take(20)) && shows(activity, "Talk to Ava")
        }
    }

    @Test
    fun `in a call the card counts time, toggles the mic and captions and ends the call`() {
        // LiveKit can't join a room on this JVM: the service is left as a joined room leaves it.
        service._state.value = LiveKitState(isConnected = true)
        EmbedSDK.expandWidget()
        assertTrue(EmbedSDK.isCallActive())
        // waitFor lets time pass until the call timer reaches one second.
        waitFor("the timer") { shows(activity, "00:01") }

        // Each toggle changes the service's state, and the button's label flips to the opposite
        // action.
        click(activity, "Mute microphone")
        assertFalse(service.state.value.isMicEnabled)
        assertTrue(shows(activity, "Unmute microphone"))
        click(activity, "Show captions")
        assertTrue(service.captionsEnabled.value)
        assertTrue(shows(activity, "Hide captions"))

        click(activity, "End call")
        waitFor("the call to end") { !EmbedSDK.isCallActive() }
        // Ending the call also collapses the card.
        assertFalse(EmbedSDK.isWidgetExpanded().value)
    }

    @Test
    fun `an unexpected drop redials with the mic as the user left it, unless the call is ended meanwhile`() {
        // Any call left from the host is ended first, so the reconnect logic starts idle.
        EmbedSDK.endCall()
        advance()
        // A direct connect to an invalid address fails here, leaving an errorMessage and no
        // connection.
        service.connect("wss://room.invalid", "token")
        waitFor("LiveKit to fail here") { service.state.value.errorMessage != null && !service.state.value.isConnecting }
        // A muted call drops; the redial (which fails here too) keeps the mute.
        service._state.value = LiveKitState(isConnected = true, isMicEnabled = false)
        // handleDisconnect with null acts as an unexpected drop. The redial starts after about a
        // second, hence the 1100 ms advance.
        service.handleDisconnect(null)
        advance(1100)
        waitFor("the redial to fail") { service.state.value.errorMessage != null && !service.state.value.isConnecting }
        assertFalse(service.state.value.isMicEnabled)

        // The redial waits a second, then refreshes the token; the user hangs up meanwhile.
        service.setTokenProvider { delay(500); "wss://room.invalid" to "fresh" }
        // The token provider now takes 500 ms, so at 1200 ms the redial is still fetching its
        // token when endCall runs.
        service.handleDisconnect(null)
        advance(1200)
        EmbedSDK.endCall()
        advance(1000)
        // Zero connection attempts and no connecting state show that the hang-up cancelled the
        // pending redial before it connected.
        assertEquals(0, service.connectionAttempts)
        assertFalse(service.state.value.isConnecting)
    }

    @Test
    fun `sendText refuses empty text and text without a call`() {
        // Waits for the asynchronous callback and returns its result.
        fun send(text: String): TextSendResult {
            var result: TextSendResult? = null
            EmbedSDK.sendText(text) { result = it }
            waitFor("the send result") { result != null }
            return result!!
        }
        // Text of only whitespace counts as empty and is refused before the connection is checked.
        assertEquals(TextSendResult.Failed(TextSendFailure.EMPTY), send(" \n "))
        assertEquals(TextSendResult.Failed(TextSendFailure.NOT_CONNECTED), send("hello"))
        // Text is queued only for a room that is reconnecting; a dial with no room yet refuses it.
        service._state.value = LiveKitState(isConnecting = true)
        assertEquals(TextSendResult.Failed(TextSendFailure.NOT_CONNECTED), send("hello"))
    }
}
