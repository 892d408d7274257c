package ai.wellelor.embed.android.agent

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.intelligence.HighlightManager
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.example.ExampleActivity
import ai.wellelor.embed.pauseFrames
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
 * Missions from the agent carried out on the host's UI: the example's View screen and a small
 * Compose screen, read back from the host's widgets and from the frames the runtime sends.
 */
@RunWith(RobolectricTestRunner::class)
class AgentMissionsTest {

    /** Every host a test opens; destroyed after it, so the next one mounts its own widget. */
    private val hosts = mutableListOf<ActivityController<*>>()
    private var agent: RecordingAgent? = null

    @Before
    fun setUp() = pauseFrames()

    @After
    fun tearDown() {
        agent?.stop()
        hosts.forEach { it.destroy() }
        HighlightManager.clear()
    }

    private fun exampleHost(): ExampleActivity {
        val controller = Robolectric.buildActivity(
            ExampleActivity::class.java,
            Intent().putExtra(ExampleActivity.EXTRA_EMBED_URL, backend.url),
        ).setup()
        hosts += controller
        waitFor("the SDK to initialize") { EmbedSDK.isInitialized() }
        advance(300)
        return controller.get()
    }

    private fun recorder(activity: android.app.Activity) = RecordingAgent(activity).also { agent = it }


    @Test
    fun programPressesBackOnAComposeHost() {
        val shop = ShopState()
        val activity = composeShop(shop).also { hosts += it }.get()
        val service = LiveKitService.getInstance(activity)
        service.decodeDataChannelMessage(mission("p2", """{"action":"back"}""").toByteArray())
        waitFor("the back press") { shop.backs == 1 }
    }

    @Test
    fun snapshotOfTheViewHostLeavesTheWidgetOut() {
        val a = recorder(exampleHost())
        a.receive("""{"type":"request_ui_tree"}""")
        waitFor("a snapshot") { a.ofType("ui_snapshot").isNotEmpty() }
        val texts = a.lastSnapshotNodes().mapNotNull { it.str("text") }.filter { it.isNotEmpty() }
        assertEquals(listOf("Demo Shop", "Tapped 0 times", "Send me the newsletter", "Product 1"), texts.take(4))
        assertTrue(texts.all { it == "Demo Shop" || it.startsWith("Tapped") || it.startsWith("Send") || it.startsWith("Product") })
    }

    @Test
    fun viewHostTapTypeReadAndCheck() {
        val activity = exampleHost()
        val a = recorder(activity)
        a.receive("""{"type":"request_ui_tree"}""")
        waitFor("a snapshot") { a.ofType("ui_snapshot").isNotEmpty() }
        val field = a.lastSnapshotNodes().first { it.str("placeholder") == "Your name" }.str("id")

        a.receive(mission("v1",
            """{"action":"tap","target_text":"Tapped 0 times"}""",
            """{"action":"set_text","target_stable_id":"$field","params":{"text":"Ada"}}""",
            """{"action":"read_field","target_stable_id":"$field"}""",
            """{"action":"check","target_text":"Send me the newsletter","params":{"value":"true"}}""",
        ))
        assertEquals("succeeded", a.awaitEnd("v1").last())
        assertEquals("Tapped 1 times", activity.findViewById<Button>(ExampleActivity.R_ID_COUNT_BUTTON)!!.text)
        assertEquals("Ada", activity.findViewById<EditText>(ExampleActivity.R_ID_NAME_FIELD)!!.text.toString())
        assertTrue(activity.findViewById<CheckBox>(ExampleActivity.R_ID_NEWSLETTER)!!.isChecked)
        assertEquals(listOf("true", "true", "true"), a.ofType("verification_result").map { it.str("success") })
        assertEquals("Ada", a.ofType("info_query_response").single().str("value"))
        // Each step pushes a fresh snapshot once the host settles.
        waitFor("the pushed snapshot") { a.lastSnapshotNodes().any { it.str("value") == "Ada" } }
    }

    @Test
    fun viewHostGestureTapOnAListRow() {
        val activity = exampleHost()
        val list = activity.findViewById<ListView>(ExampleActivity.R_ID_PRODUCTS)!!
        val title = (list.parent as android.view.ViewGroup).getChildAt(0) as TextView
        list.setOnItemClickListener { _, _, position, _ -> title.text = "Picked ${position + 1}" }
        val a = recorder(activity)
        a.receive(mission("v2", """{"action":"tap","target_text":"Product 2"}"""))
        assertEquals("succeeded", a.awaitEnd("v2").last())
        assertEquals("Picked 2", title.text)
        assertEquals("gesture_injection", a.ofType("verification_result").single().str("strategy"))
    }

    companion object {
        lateinit var backend: EmbedBackendStub

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = EmbedBackendStub().start()
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
