/*
 * Checks the widget's open and close paths on the example host. A tap on the button starts an
 * awakening phase before the card appears. The card closes both through its own button and through
 * collapseWidget. The timed nudge shows popup text, notifies an onAgent listener and sends an
 * analytics event. One backend stub serves the class, and the widget is reset and the host
 * launched before each test and destroyed after it.
 */
package ai.wellelor.embed.android.widget

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.host.eventNames
import ai.wellelor.embed.android.host.launchExample
import ai.wellelor.embed.core.events.AgentEvent
import ai.wellelor.embed.example.ExampleActivity
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics and a fixed screen give Compose real bounds, which shows needs in order to find
 * nodes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class WidgetExpandTest {

    companion object {
        private lateinit var backend: EmbedBackendStub
        @BeforeClass @JvmStatic fun start() { backend = EmbedBackendStub().start() }
        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    private lateinit var controller: ActivityController<ExampleActivity>

    @Before fun host() {
        resetWidget()
        controller = launchExample(backend)
    }

    @After fun close() {
        controller.pause().stop().destroy()
    }

    @Test
    fun `a tap awakens the button into the card, which closes by its button and by collapseWidget`() {
        val activity = controller.get()
        waitFor("the button") { shows(activity, "Open Ava assistant") }

        click(activity, "Open Ava assistant")
        // Right after the tap the widget is awakening but not yet expanded. isWidgetExpanded flips
        // only when the card appears, and the awakening ends after that.
        assertTrue("awakening", WidgetController.isAwakening.value)
        assertFalse("expanded at once", EmbedSDK.isWidgetExpanded().value)
        waitFor("the card after the awakening") { shows(activity, "Talk to Ava") }
        assertTrue("expanded", EmbedSDK.isWidgetExpanded().value)
        waitFor("the awakening to end") { !WidgetController.isAwakening.value }

        click(activity, "Close assistant")
        assertFalse(EmbedSDK.isWidgetExpanded().value)
        // The card must be gone as well, not just the button back.
        waitFor("the button again") { shows(activity, "Open Ava assistant") && !shows(activity, "Talk to Ava") }

        EmbedSDK.expandWidget()
        waitFor("the card") { shows(activity, "Talk to Ava") }
        var collapsed = false
        // The callback runs before collapseWidget returns, with true for a card that was open.
        EmbedSDK.collapseWidget { collapsed = it }
        assertTrue(collapsed)
        waitFor("the card to close") { !shows(activity, "Talk to Ava") }
        // Analytics reach the stub asynchronously, so the names are polled. eventNames gathers the
        // events of every user id.
        waitFor("the analytics events") {
            backend.eventNames().containsAll(listOf("agent_tap_to_open", "agent_tap_to_close"))
        }
    }

    @Test
    fun `the nudge shows the user's popup text by the collapsed button and reports it`() {
        var heard: Any? = null
        // The listener receives the event's payload, whose message entry holds the popup text.
        EmbedSDK.onAgent(AgentEvent.POPUP_MESSAGE_VISIBLE) { heard = it["message"] }
        val activity = controller.get()
        // nudgeDelay is 5 s in the stand-in's widget config.
        waitFor("the nudge", timeoutMs = 15_000) { shows(activity, "Need a hand? Tap me and ask.") }
        waitFor("the host listener") { heard == "Need a hand? Tap me and ask." }
        waitFor("the analytics event") { "popup_message_visible" in backend.eventNames() }
        EmbedSDK.expandWidget()
        // Expanding replaces the collapsed button, and the nudge goes with it.
        waitFor("the nudge to go with the button") { !shows(activity, "Need a hand?") }
    }
}
