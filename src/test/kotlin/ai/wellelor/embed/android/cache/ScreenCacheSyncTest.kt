/*
 * Tests screen cache sync, first end to end through the example host and backend stub, then
 * against ScreenCacheManager directly with a scripted transport. The first test waits until the
 * agent runtime's cache has had an ack and holds no dirty file. It then checks that an unchanged
 * recapture posts nothing, that a changed one posts once, and that a new screen stores a route
 * edge. It also checks that a capture taken while a later screen change is still settling does not
 * record new text. The second test queues transport replies in order to pin down the retry,
 * rejection and stale-ack rules of syncNow.
 */
package ai.wellelor.embed.android.cache

import ai.wellelor.embed.android.EmbedOverlayRegistry
import ai.wellelor.embed.android.host.launchExample
import ai.wellelor.embed.android.host.tagged
import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.core.foundation.currentTimestamp
import ai.wellelor.embed.core.intelligence.cache.ScreenCacheManager
import ai.wellelor.embed.core.intelligence.cache.UiGraphAck
import ai.wellelor.embed.core.intelligence.cache.UiGraphResult
import ai.wellelor.embed.core.intelligence.cache.UiGraphTransport
import ai.wellelor.embed.core.intelligence.cache.WireNode
import ai.wellelor.embed.core.intelligence.cache.isScreenCacheDirty
import ai.wellelor.embed.pauseFrames
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.widget.Button
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenCacheSyncTest {

    /**
     * One stub backend is shared by both tests.
     */
    companion object {
        private lateinit var backend: EmbedBackendStub
        /**
         * The app user id the stub stores screens under in the first test; storedTexts reads from
         * it.
         */
        private const val USER = "example-user"

        @BeforeClass @JvmStatic fun startBackend() { backend = EmbedBackendStub().start() }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    /**
     * Viewport passed with every direct capture in the second test.
     */
    private val viewport = listOf(0f, 0f, 411f, 891f)
    /**
     * A single tappable node; copies with other text make a changed capture.
     */
    private val button = WireNode(id = "buy", role = "button", text = "Add to cart", tappable = true)

    /**
     * Counts the stub's recorded "POST ui-graph" requests, so a sync that sends nothing leaves the
     * count unchanged.
     */
    private fun posts() = backend.requests.count { it == "POST ui-graph" }

    /**
     * Reads the text of every stored node for a screen; each getValue throws if the user, screen
     * or nodes entry is missing, failing the test.
     */
    private fun storedTexts(screen: String) = backend.screens.getValue(USER).getValue(screen)
        .getValue("nodes").jsonArray.map { it.jsonObject.getValue("text").jsonPrimitive.content }

    @Test
    fun `the host screen's captures reach the backend once, and a screen change flushes the route`() {
        pauseFrames()
        val app = RuntimeEnvironment.getApplication()
        // Clears overlays and detaches the agent runtime from the application-wide service, so the
        // launch below starts from a fresh runtime.
        EmbedOverlayRegistry.clear()
        LiveKitService.getInstance(app).detachAgentRuntime()
        val host = launchExample(backend)
        val activity = host.get()
        // The overlay's screen is opened, captured and synced; the ack marks it synced.
        val service = LiveKitService.getInstance(app)
        waitFor("the Home screen synced") {
            // True only after at least one ack and with no held file dirty; a missing runtime or
            // cache yields false and the wait goes on.
            service.agentRuntimeOrNull()?.cache?.run { metrics.syncAcked > 0 && heldFiles().none(::isScreenCacheDirty) } == true
        }
        val runtime = service.agentRuntimeOrNull()!!
        val cache = runtime.cache!!
        assertTrue("Tapped 0 times" in storedTexts("Home"))
        // A parent's subtree text keeps its children's order.
        val subtrees = backend.screens.getValue(USER).getValue("Home").getValue("nodes").jsonArray
            .mapNotNull { it.jsonObject["subtree_text"]?.jsonPrimitive?.content }
        // A parent's subtree text must begin with its children's texts in order.
        assertTrue(subtrees.toString(), subtrees.any { it.startsWith("product 1 product 2 ") })

        // The same screen captured again is no change, so nothing is sent.
        val before = posts()
        // syncNow returns true even though nothing is posted, since an unchanged capture is
        // already confirmed.
        runBlocking { runtime.cacheCapture("test"); assertTrue(cache.syncNow("test")) }
        assertEquals(before, posts())
        // A change is.
        activity.tagged<Button>("count_button").performClick()
        // The click changed the counter's label to "Tapped 1 times", so this capture differs and
        // one post goes out.
        runBlocking { runtime.cacheCapture("test"); assertTrue(cache.syncNow("test")) }
        assertEquals(before + 1, posts())
        assertTrue("Tapped 1 times" in storedTexts("Home"))

        // A new screen flushes the route to it and is captured in turn.
        EmbedProvider.attachOverlay(activity).currentScreen = "Cart"
        // Setting the overlay's currentScreen starts the change, and the stub stores the edge as
        // "from->to".
        waitFor("the Cart screen synced") { backend.screens.getValue(USER).containsKey("Cart") }
        assertEquals(setOf("Home->Cart"), backend.graphEdges[USER])

        // While a later screen change still settles, an earlier one ending lets no capture through.
        val handle = EmbedProvider.attachOverlay(activity)
        handle.currentScreen = "Checkout"
        advance(1000)
        handle.currentScreen = "Payment"
        // Payment was set 1000 after Checkout and another 2600 has passed, so Checkout's change
        // has had 3600 and Payment's only 2600.
        advance(2600)
        activity.tagged<Button>("count_button").performClick()
        runBlocking { runtime.cacheCapture("test") }
        // The label became "Tapped 2 times" but must not be in the current file, because Payment's
        // change has not settled.
        assertTrue(cache.currentFile()?.nodes.orEmpty().none { it.text == "Tapped 2 times" })
        host.pause().stop().destroy()
    }

    @Test
    fun `only transport failures are retried, a rejection is final, and only the sent revision is confirmed`() = runBlocking {
        // Each send takes the next queued reply; removeFirst throws on an empty queue, so a send
        // beyond the script fails the test.
        val replies = ArrayDeque<UiGraphResult>()
        var sends = 0
        // Runs inside every send, so a test can change the screen while a request is out.
        var duringSend: suspend () -> Unit = {}
        val ack = UiGraphResult.Ack(UiGraphAck(1, 0, 0))
        // Built as AgentFacade builds it, over a transport that answers as told.
        val transport = object : UiGraphTransport {
            override suspend fun send(payload: String, appUserId: String): UiGraphResult {
                sends++
                duringSend()
                return replies.removeFirst()
            }
        }
        // Built over the scripted transport with the wall clock and a fixed user id.
        val cache = ScreenCacheManager(transport = transport, now = { currentTimestamp() }, appUserId = { "rules-user" })
        cache.onCapture(listOf(button), viewport)
        assertTrue(cache.heldFiles().isEmpty()) // no screen open yet: dropped
        // Opens a screen, so the next capture is held.
        cache.onScreenChange("home")
        cache.onCapture(listOf(button), viewport)

        // Replaces the script, resets the send count and returns what syncNow reports.
        suspend fun sync(vararg results: UiGraphResult): Boolean {
            replies.clear(); replies.addAll(results); sends = 0
            return cache.syncNow("test")
        }
        val failed = UiGraphResult.Failed("HTTP 503")
        // Three failed attempts give up and keep the screen dirty.
        assertFalse(sync(failed, failed, failed))
        // Three sends show the give-up point: two retries after the first failure.
        assertEquals(3, sends)
        assertTrue(isScreenCacheDirty(cache.currentFile()!!))
        // A failure then an ack confirms.
        assertTrue(sync(failed, ack))
        assertEquals(2, sends)
        assertFalse(isScreenCacheDirty(cache.currentFile()!!))
        // A rejection is not retried and confirms nothing.
        cache.onCapture(listOf(button.copy(text = "Sold out")), viewport)
        // The ack queued behind the rejection is never used, so only one send is made.
        assertFalse(sync(UiGraphResult.Rejected(422, "bad"), ack))
        assertEquals(1, sends)
        assertTrue(isScreenCacheDirty(cache.currentFile()!!))
        // A screen that changed while the request was out stays dirty, and the next sync sends it.
        duringSend = { cache.onCapture(listOf(button.copy(text = "Back in stock")), viewport) }
        // The capture made during the send changes the screen, so the ack confirms only the sent
        // revision and the screen stays dirty.
        assertTrue(sync(ack))
        assertTrue(isScreenCacheDirty(cache.currentFile()!!))
        duringSend = {}
        assertTrue(sync(ack))
        assertFalse(isScreenCacheDirty(cache.currentFile()!!))
        // That one ack for a revision already replaced is counted as stale.
        assertEquals(1L, cache.metrics.staleOnAck)
    }
}
