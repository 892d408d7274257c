package ai.wellelor.embed.core.events

import ai.wellelor.embed.core.init.InitManager
import ai.wellelor.embed.core.storage.StorageService
import ai.wellelor.embed.core.storage.initStorageContext
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class EmbedEventTest {

    private val backend = EmbedBackendStub().start()

    @After fun stop() = backend.stop()

    private fun sent(user: String) = backend.events[user].orEmpty().toList()

    @Test
    fun `analytics wait for an app user id, replay after USER_DATA and carry screen and flow`() {
        initStorageContext(RuntimeEnvironment.getApplication())
        StorageService().clearCache()
        assertTrue(runBlocking { InitManager(StorageService()).initialize("demo-embed-key", backend.url) }.success)
        val events = EmbedEvent.instance

        val results = CopyOnWriteArrayList<EventResult>()
        events.event(EventKeys.ANALYTICS_DATA, mapOf("event_name" to "cart_opened", "items" to 2)) { results += it }
        events.event(EventKeys.ANALYTICS_DATA, mapOf("event_name" to " ")) { results += it }
        assertEquals(listOf(true, false), results.map { it.success })
        Thread.sleep(300)
        assertTrue(backend.requests.none { it.startsWith("PUT") })

        val heard = CopyOnWriteArrayList<Map<String, Any?>>()
        val listener: (Map<String, Any?>) -> Unit = { heard += it }
        events.on(EventKeys.USER_DATA, listener)
        Thread.sleep(100)
        events.setCurrentScreen("Cart")
        events.setCurrentFlow("checkout")
        events.event(EventKeys.USER_DATA, mapOf("app_user_id" to "u1", "plan" to "pro")) { results += it }
        waitFor("the buffered analytics event") { sent("u1").size == 2 }
        assertEquals(true, results.last().success)
        assertEquals(listOf("plan" to "pro"), heard.single().filterKeys { it == "plan" }.toList())

        val (userData, analytics) = sent("u1")
        assertEquals("user_data", userData["type"]!!.jsonPrimitive.content)
        assertEquals("pro", userData["data"]!!.jsonObject["plan"]!!.jsonPrimitive.content)
        assertEquals("cart_opened", analytics["event_name"]!!.jsonPrimitive.content)
        assertEquals("2", analytics["data"]!!.jsonObject["items"]!!.jsonPrimitive.content)
        val context = analytics["context"]!!.jsonObject
        assertEquals("Cart", context["screen"]!!.jsonPrimitive.content)
        assertEquals("checkout", context["flow"]!!.jsonPrimitive.content)

        // USER_DATA without an id is refused and reaches neither the backend nor listeners.
        events.off(EventKeys.USER_DATA, listener)
        events.event(EventKeys.USER_DATA, mapOf("plan" to "free")) { results += it }
        waitFor("the refusal") { results.size == 4 }
        assertFalse(results.last().success)
        assertEquals(2, sent("u1").size)
        assertEquals(1, heard.size)
    }
}
