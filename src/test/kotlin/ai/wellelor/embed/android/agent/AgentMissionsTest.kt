/*
 * Robolectric tests that carry agent missions end to end on real hosts: the View-based example
 * screen and the Compose shop. Frames go in as data-channel messages, and results are checked on
 * the host widgets and in the frames a RecordingAgent records. Some tests deliver through
 * LiveKitService and so use the runtime the program attached itself; the rest replace it with a
 * recorder. One stub backend lives for the whole class. setUp pauses frames, and tearDown stops
 * the recorder, destroys every host and clears highlights, so each test mounts its own widget.
 */
package ai.wellelor.embed.android.agent

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.host.initializeSdk
import ai.wellelor.embed.android.host.launchExample
import ai.wellelor.embed.android.host.tagged
import ai.wellelor.embed.android.intelligence.HighlightManager
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.example.ExampleActivity
import ai.wellelor.embed.pauseFrames
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.app.Activity
import android.text.method.PasswordTransformationMethod
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * Missions from the agent carried out on the host's UI (the example's View screen and a small
 * Compose screen) and the host's snapshots, read back from the host's widgets and from the frames
 * the runtime sends.
 */
@RunWith(RobolectricTestRunner::class)
class AgentMissionsTest {

    /** Every host a test opens; destroyed after it, so the next one mounts its own widget. */
    private val hosts = mutableListOf<ActivityController<*>>()
    /**
     * Only the latest recorder is kept, since recorder() overwrites it, so tearDown stops just
     * one.
     */
    private var agent: RecordingAgent? = null

    /**
     * Pauses frames before any activity is built, as pauseFrames requires.
     */
    @Before
    fun setUp() = pauseFrames()

    @After
    fun tearDown() {
        // The recorder's runtime is stopped before the hosts are destroyed. The global
        // HighlightManager is cleared last so a highlight cannot carry into the next test.
        agent?.stop()
        agent = null
        hosts.forEach { it.destroy() }
        hosts.clear()
        HighlightManager.clear()
    }

    /**
     * The shared stub backend goes to launchExample; the extra 300 ms let the example screen and
     * widget settle before the test reads them.
     */
    private fun exampleHost(): ExampleActivity = launchExample(backend).also { hosts += it; advance(300) }.get()

    /**
     * composeShop advances the looper itself, so no extra wait is needed here.
     */
    private fun shopHost(shop: ShopState) = composeShop(shop).also { hosts += it }.get()

    private fun recorder(activity: Activity, screen: String = "Home") =
        RecordingAgent(activity, screen).also { agent = it }

    /**
     * Texts of the latest snapshot, with nodes that lack text or have empty text dropped.
     */
    private fun RecordingAgent.texts() = lastSnapshotNodes().mapNotNull { it.str("text") }.filter { it.isNotEmpty() }

    @Test
    fun programRunsMissionsOnTheRuntimeItAttached() {
        val activity = exampleHost()
        val service = LiveKitService.getInstance(activity)
        // Frames go through the program's own decoder, not a recorder, so the runtime the program
        // attached carries them out.
        val deliver = { frame: String -> service.decodeDataChannelMessage(frame.toByteArray()) }
        val button = activity.tagged<Button>("count_button")

        deliver(mission("p1", """{"action":"tap","target_text":"Tapped 0 times"}"""))
        // An empty missionActivity shows the mission has finished, not only that the tap landed.
        waitFor("the tap mission to end") { button.text == "Tapped 1 times" && service.missionActivity.value.isEmpty() }
        // The runtime's cache holds the widget's screen, Home.
        assertEquals("Home", service.agentRuntimeOrNull()!!.cache!!.currentScreen())

        // HighlightOverlay draws the box and clears it once its time is up, or on a clear frame.
        deliver("""{"type":"highlight","target_text":"Send me the newsletter","duration_ms":1000}""")
        // With duration_ms 1000 the highlight first appears, then clears by itself once the looper
        // passes that time.
        waitFor("the highlight") { HighlightManager.state.value != null }
        waitFor("the highlight to time out") { HighlightManager.state.value == null }
        // This highlight has no duration_ms, so the test ends it with an explicit clear frame.
        deliver("""{"type":"highlight","target_text":"Send me the newsletter"}""")
        waitFor("the second highlight") { HighlightManager.state.value != null }
        deliver("""{"type":"highlight","clear":true}""")
        waitFor("the clear") { HighlightManager.state.value == null }

        // Destroying the only host must also detach the program's runtime.
        hosts.removeAt(0).destroy()
        assertNull(service.agentRuntimeOrNull())
    }

    @Test
    fun programRunsMissionsInTheActivityTheUserSees() {
        // This test attaches the widget itself, so the SDK is initialized against the stub backend
        // first.
        initializeSdk(backend)
        // Compose state held outside any composition, so the test can read the labels that the
        // taps change.
        var alpha by mutableStateOf("Alpha pay")
        var bravo by mutableStateOf("Bravo confirm")
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { hosts += it }
        EmbedProvider.attach(a.get(), appUserId = "multi") { Button(onClick = { alpha = "Alpha paid" }) { Text(alpha) } }
        advance(300)
        val service = LiveKitService.getInstance(a.get())
        val deliver = { id: String, label: String ->
            service.decodeDataChannelMessage(mission(id, """{"action":"tap","target_text":"$label"}""").toByteArray())
        }

        // B opens over A.
        a.pause()
        // These calls follow Android's order when an activity opens on top: A pauses, B is created
        // and resumed, then A stops.
        val b = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        EmbedProvider.attach(b.get(), appUserId = "multi") { Button(onClick = { bravo = "Bravo confirmed" }) { Text(bravo) } }
        a.stop()
        advance(300)
        // The mission names B's label, so its success shows the runtime follows the activity in
        // front.
        deliver("m1", "Bravo confirm")
        waitFor("the tap in B") { bravo == "Bravo confirmed" && service.missionActivity.value.isEmpty() }

        // B closes and A is seen again.
        b.pause()
        // The reverse order: B pauses, A starts and resumes, then B stops and is destroyed. B is
        // never added to hosts because it is destroyed here.
        a.start().resume()
        b.stop().destroy()
        advance(300)
        // The same service must now find A's button again.
        deliver("m2", "Alpha pay")
        waitFor("the tap in A") { alpha == "Alpha paid" && service.missionActivity.value.isEmpty() }
    }

    @Test
    fun programPressesBackOnAComposeHost() {
        val shop = ShopState()
        val service = LiveKitService.getInstance(shopHost(shop))
        // A back step with no target; the BackHandler counter shows whether the press reached the
        // Compose host.
        service.decodeDataChannelMessage(mission("p2", """{"action":"back"}""").toByteArray())
        waitFor("the back press") { shop.backs == 1 }
    }

    @Test
    fun snapshotsOfViewAndComposeHostsLeaveTheWidgetOut() {
        val host = exampleHost()
        (host.tagged<Button>("count_button").parent as ViewGroup).addView(TextView(host).apply {
            text = "2468"
            transformationMethod = PasswordTransformationMethod.getInstance()
        }, 1)
        // The recorder uses the default label Home.
        val view = recorder(host)
        view.receive("""{"type":"request_ui_tree"}""")
        waitFor("a snapshot") { view.ofType("ui_snapshot").isNotEmpty() }
        // The snapshot is labelled with the recorder's screen.
        assertEquals("Home", view.ofType("ui_snapshot").single().str("screen"))
        // Only the first five texts are fixed. The check below excludes any text from the widget
        // or the masked view.
        assertEquals(listOf("Demo Shop", "Tapped 0 times", "Send me the newsletter", "Product 1", "Product 2"), view.texts().take(5))
        assertTrue(view.texts().all { it == "Demo Shop" || it.startsWith("Tapped") || it.startsWith("Send") || it.startsWith("Product") })
        // tearDown is called here to stop the View recorder and destroy its host before the
        // Compose part. @After runs it again on the emptied state.
        tearDown()

        val compose = recorder(shopHost(ShopState()), "Shop")
        compose.receive("""{"type":"request_ui_tree","screen":"Shop"}""")
        waitFor("a snapshot") { compose.ofType("ui_snapshot").isNotEmpty() }
        // Alfa is the first shelf item, so it follows the three controls.
        assertEquals(listOf("Added 0", "Gift wrap", "Size: Medium", "Alfa"), compose.texts().take(4))
        // Every text must belong to the shop; none may come from the widget.
        assertTrue(compose.texts().all { it in SHELF || it.startsWith("Added") || it == "Gift wrap" || it.startsWith("Size") })
    }

    @Test
    fun aScrollOfTheHostPushesASnapshot() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { hosts += it }
        val activity = controller.get()
        // A plain ScrollView of the 26 words at 40 sp, tall enough that scrolling to 1500 px takes
        // Alfa out of view.
        val scroller = ScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                SHELF.forEach { addView(TextView(activity).apply { text = it; textSize = 40f }) }
            })
        }
        activity.setContentView(scroller)
        EmbedProvider.attachOverlay(activity, currentScreen = "Shelf")
        advance(300)
        // The recorder is built after attachOverlay because it needs AgentHostView.current.
        val a = recorder(activity, "Shelf")
        // No request_ui_tree is sent, so any snapshot here was pushed by the scroll trigger the
        // recorder installed.
        scroller.scrollTo(0, 1500)
        waitFor("a pushed snapshot") { a.ofType("ui_snapshot").isNotEmpty() }
        // visible is compared as the string "true", as str returns it; Alfa, the first row, must
        // not be among the visible texts.
        assertTrue("Alfa" !in a.lastSnapshotNodes().filter { it.str("visible") == "true" }.mapNotNull { it.str("text") })
    }

    @Test
    fun viewHostTypeReadAndCheck() {
        val activity = exampleHost()
        val a = recorder(activity)
        a.receive("""{"type":"request_ui_tree"}""")
        waitFor("a snapshot") { a.ofType("ui_snapshot").isNotEmpty() }
        // The field is found by its placeholder and its id is taken from the snapshot, so set_text
        // and read_field target it by stable id.
        val field = a.lastSnapshotNodes().first { it.str("placeholder") == "Your name" }.str("id")

        a.receive(mission("v1",
            """{"action":"set_text","target_stable_id":"$field","params":{"text":"Ada"}}""",
            """{"action":"read_field","target_stable_id":"$field"}""",
            """{"action":"check","target_text":"Send me the newsletter","params":{"value":"true"}}""",
        ))
        // The check comes last: a checkbox alone changes nothing that a tap's verification sees.
        a.awaitEnd("v1")
        // The typed text and the check are read straight from the host's widgets.
        assertEquals("Ada", activity.tagged<EditText>("name_field").text.toString())
        assertTrue(activity.tagged<CheckBox>("newsletter_checkbox").isChecked)
        // Only the first verification_result is checked, with success read as the string "true".
        assertEquals("true", a.ofType("verification_result").first().str("success"))
        // read_field answers with exactly one info_query_response that carries the typed value.
        assertEquals("Ada", a.ofType("info_query_response").single().str("value"))
        // The steps push a fresh snapshot once the host settles.
        waitFor("the pushed snapshot") { a.lastSnapshotNodes().any { it.str("value") == "Ada" } }
    }

    @Test
    fun viewHostTapOnAListRow() {
        val activity = exampleHost()
        // Finds the product rows and the section title, which is the first child of the list's
        // grandparent. It then gives the second row a listener that rewrites the title, so the
        // tap's effect is visible.
        val rows = activity.tagged<ScrollView>("products").getChildAt(0) as ViewGroup
        val title = (rows.parent.parent as ViewGroup).getChildAt(0) as TextView
        rows.getChildAt(1).setOnClickListener { title.text = "Picked 2" }
        val a = recorder(activity)
        // No snapshot is requested first; the mission finds Product 2 by its text alone.
        a.receive(mission("v2", """{"action":"tap","target_text":"Product 2"}"""))
        assertEquals("succeeded", a.awaitEnd("v2").last())
        assertEquals("Picked 2", title.text)
    }

    @Test
    fun composeHostTapCheckAndSelect() {
        val shop = ShopState()
        val a = recorder(shopHost(shop), "Shop")
        // Tap, select and check run as three steps of one mission.
        a.receive(mission("c1",
            """{"action":"tap","target_text":"Added 0"}""",
            """{"action":"select","target_text":"Size: Medium","params":{"value":"Large"}}""",
            """{"action":"check","target_text":"Gift wrap","params":{"value":"true"}}""",
        ))
        a.awaitEnd("c1")
        // The ShopState mirrors hold the new values because awaitEnd's looper advances have
        // recomposed the screen.
        assertEquals(listOf<Any>(1, true, "Large"), listOf(shop.added, shop.gift, shop.size))
        // distinct() folds repeats, so this pins the order in which each strategy first appears
        // across the three steps.
        assertEquals(listOf("semantic_onclick", "select_option", "set_checked"), a.ofType("verification_result").map { it.str("strategy") }.distinct())
    }

    @Test
    fun composeHostScrollsToAndHighlights() {
        val shop = ShopState()
        val a = recorder(shopHost(shop), "Shop")
        // Whiskey is at index 22 of SHELF, so a first visible index above 15 shows the list moved
        // well down.
        a.receive(mission("c2", """{"action":"scroll_to","target_text":"Whiskey"}"""))
        assertEquals("succeeded", a.awaitEnd("c2").last())
        assertTrue(shop.shelf.firstVisibleItemIndex > 15)

        // Bravo is at index 1, so after scrolling back the first visible index is 0 or 1.
        a.receive(mission("c3", """{"action":"scroll_and_highlight","target_text":"Bravo"}"""))
        assertEquals("succeeded", a.awaitEnd("c3").last())
        assertTrue(shop.shelf.firstVisibleItemIndex <= 1)
        waitFor("the pushed snapshot") { a.lastSnapshotNodes().any { it.str("text") == "Bravo" } }
        // Element 1 of the snapshot's bounds is compared with the highlight's top edge, tying the
        // highlight to where Bravo is drawn.
        val bravoTop = a.lastSnapshotNodes().first { it.str("text") == "Bravo" }["bounds"]!!.jsonArray[1].jsonPrimitive.int
        assertEquals(bravoTop, HighlightManager.state.value!!.bounds.top)
        // Two results, one per mission, both successful.
        assertEquals(listOf("true", "true"), a.ofType("verification_result").map { it.str("success") })
    }

    @Test
    fun waitThenCancel() {
        val activity = exampleHost()
        val a = recorder(activity)
        a.receive(mission("w1", """{"action":"wait","params":{"duration_ms":1000}}"""))
        // A one-second wait runs to success with exactly these four statuses, in this order.
        assertEquals(listOf("started", "step_started", "step_completed", "succeeded"), a.awaitEnd("w1"))

        // A 15 s wait comes before a tap, so cancelling during the wait leaves the tap pending.
        a.receive(mission("w2", """{"action":"wait","params":{"duration_ms":15000}}""", """{"action":"tap","target_text":"Tapped 0 times"}"""))
        advance(500)
        a.receive("""{"type":"cancel","mission_id":"w2"}""")
        assertEquals("cancelled", a.awaitEnd("w2").last())
        // Moving the looper past the full 15 s shows the cancelled tap never runs later.
        advance(20_000)
        assertEquals("Tapped 0 times", activity.tagged<Button>("count_button").text)
    }

    @Test
    fun failuresCarryTheRuntimesReasons() {
        val activity = exampleHost()
        val a = recorder(activity)
        // Reads failure_reason from the newest mission_status for the given mission.
        val failure = { id: String -> a.ofType("mission_status").last { it.str("mission_id") == id }.str("failure_reason") }

        // No element reads Checkout, so the tap fails after scrolling.
        a.receive(mission("e1", """{"action":"tap","target_text":"Checkout"}"""))
        assertEquals("failed", a.awaitEnd("e1").last())
        assertEquals("target_not_found_after_scroll", failure("e1"))

        // Product matches five rows, and they come back as ambiguous candidates.
        a.receive(mission("e2", """{"action":"find_candidates","target_text":"Product"}"""))
        a.awaitEnd("e2")
        val found = a.ofType("find_candidates_response").single()
        assertEquals("true", found.str("ambiguous"))
        assertEquals(5, found["candidates"]!!.jsonArray.size)

        // Checkout never appears, so waiting for it ends in wait_timeout.
        a.receive(mission("e3", """{"action":"wait","params":{"until_appears":{"target_text":"Checkout"}}}"""))
        assertEquals("failed", a.awaitEnd("e3").last())
        assertEquals("wait_timeout", failure("e3"))
    }

    companion object {
        /**
         * Shared by every test and passed to launchExample and initializeSdk.
         */
        lateinit var backend: EmbedBackendStub

        @BeforeClass @JvmStatic
        fun startBackend() {
            // Started once for the whole class, before any test.
            backend = EmbedBackendStub().start()
        }

        /**
         * Stops the stub after the last test.
         */
        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
