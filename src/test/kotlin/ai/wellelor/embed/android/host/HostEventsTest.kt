/*
 * A single test walks through EmbedSDK's host event API against the stub. Events sent before an
 * app user id is known are refused, and USER_DATA with an id is accepted. A later custom event
 * carries the app version, the current screen and flow in its context, and its data. Listeners
 * added with on and onAgent hear events until off and offAgent remove them, while agent events
 * keep reaching the backend. Callback results go into CopyOnWriteArrayLists, and waitFor polls
 * their sizes.
 */
package ai.wellelor.embed.android.host

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.core.events.AgentEvent
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import ai.wellelor.embed.core.events.EventResult
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostEventsTest {

    private val backend = EmbedBackendStub().start()

    @After fun stop() = backend.stop()

    @Test
    fun `host events carry screen, flow, app version and data, and listeners come and go`() {
        initializeSdk(backend)
        EmbedSDK.setAppVersion("2.0.1")
        // Each call's callback appends its result, so the list's size counts answered calls in the
        // order they were answered.
        val results = CopyOnWriteArrayList<EventResult>()
        // Before an app user id is known, a direct event is refused; so are an analytics event
        // with a blank name and USER_DATA without an id.
        EmbedSDK.event(EventKeys.CUSTOM_EVENT, mapOf("coupon" to "EARLY")) { results += it }
        // The event name here is only a space.
        EmbedSDK.event(EventKeys.ANALYTICS_DATA, mapOf("event_name" to " ")) { results += it }
        EmbedSDK.event(EventKeys.USER_DATA, mapOf("plan" to "free")) { results += it }
        // All three refusals must come back before the listeners are added.
        waitFor("the refusals") { results.size == 3 }

        val heard = CopyOnWriteArrayList<Map<String, Any?>>()
        val listener: (Map<String, Any?>) -> Unit = { heard += it }
        val agentHeard = CopyOnWriteArrayList<Map<String, Any?>>()
        val agentListener: (Map<String, Any?>) -> Unit = { agentHeard += it }
        EmbedSDK.on(EventKeys.CUSTOM_EVENT, listener)
        EmbedSDK.onAgent(AgentEvent.AGENT_CONNECTED, agentListener)
        EmbedSDK.setCurrentScreen("Cart")
        EmbedSDK.setCurrentFlow("checkout")
        // The id contains "+" and "@".
        EmbedSDK.event(EventKeys.USER_DATA, mapOf("app_user_id" to "h1+shop@x.com")) { results += it }
        waitFor("USER_DATA") { results.size == 4 }
        EmbedSDK.event(EventKeys.CUSTOM_EVENT, mapOf("coupon" to "SAVE10")) { results += it }
        waitFor("the custom event") { results.size == 5 }
        // Three refusals, then USER_DATA, then the custom event.
        assertEquals(listOf(false, false, false, true, true), results.map { it.success })
        // The id reaches the backend as it is, reserved characters and all.
        assertEquals(setOf("h1+shop@x.com"), backend.events.keys)
        // Only one user_data event was sent, the one with an id.
        assertEquals(1, backend.sent().count { it["type"]!!.jsonPrimitive.content == "user_data" })

        // single() fails unless exactly one custom event arrived, since the refused "EARLY" event
        // never reached the backend.
        val sent = backend.sent().single { it["type"]!!.jsonPrimitive.content == "custom_event" }
        assertEquals("2.0.1", sent["app_version"]!!.jsonPrimitive.content)
        assertEquals("Cart", sent["context"]!!.jsonObject["screen"]!!.jsonPrimitive.content)
        assertEquals("checkout", sent["context"]!!.jsonObject["flow"]!!.jsonPrimitive.content)
        assertEquals("SAVE10", sent["data"]!!.jsonObject["coupon"]!!.jsonPrimitive.content)
        // The listener got the custom event's data map.
        assertEquals("SAVE10", heard.single()["coupon"])

        // A joined room emits AGENT_CONNECTED; the host hears it and the backend gets it.
        EmbedEvent.instance.agentEvent.emit(AgentEvent.AGENT_CONNECTED, mapOf("server_url" to "ws://room"))
        // The agent listener hears the emitted event.
        waitFor("the agent event") { agentHeard.size == 1 }

        EmbedSDK.off(EventKeys.CUSTOM_EVENT, listener)
        EmbedSDK.offAgent(AgentEvent.AGENT_CONNECTED, agentListener)
        Thread.sleep(100)
        EmbedSDK.event(EventKeys.CUSTOM_EVENT, mapOf("coupon" to "AGAIN")) { results += it }
        EmbedEvent.instance.agentEvent.emit(AgentEvent.AGENT_CONNECTED)
        // A second agent_connected at the backend shows that agent events are still sent after the
        // listener is removed.
        waitFor("both sends") { results.size == 6 && backend.eventNames().count { it == "agent_connected" } == 2 }
        // Neither listener heard anything after it was removed.
        assertEquals(1, heard.size)
        assertEquals(1, agentHeard.size)
    }
}
