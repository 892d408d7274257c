/*
 * Robolectric tests that drive the SDK's avatar mode and server-rendered agent cards by feeding
 * JSON frames into LiveKitService's data-channel decoder, then reading the Compose semantics tree
 * to check what is drawn and to press controls. Each test that needs a call builds one through
 * host(), which launches the example activity against the shared backend stub, latches a call mode
 * and marks the service connected. reset() then ends the call, clears the chat URL, collapses the
 * widget, force-closes avatar mode and destroys the activity, so the shared controllers start the
 * next test clean. The last test skips host() and draws ServerCard alone on a bare activity, so no
 * service or call is involved.
 */
package ai.wellelor.embed.android.avatar

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedOverlayRegistry
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.host.launchExample
import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.android.controllers.CallModeController
import ai.wellelor.embed.android.controllers.SdkBackCallbackRegistry
import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitService.CaptionLine
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.android.ui.cards.ServerCard
import ai.wellelor.embed.core.avatar.AvatarOpenSource
import ai.wellelor.embed.core.avatar.PanelInbound
import ai.wellelor.embed.core.avatar.parsePanelMessage
import ai.wellelor.embed.core.session.AgentTriggerMode
import ai.wellelor.embed.pauseFrames
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Agent cards (job 10) and avatar mode (job 14), fed where the room hands data on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class AvatarModeTest {

    /**
     * One stub backend serves every test in the class: it is started before the first test and
     * stopped after the last.
     */
    companion object {
        private lateinit var backend: EmbedBackendStub
        @BeforeClass @JvmStatic fun start() { backend = EmbedBackendStub().start() }
        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    /**
     * Assigned by host() or by the last test; reset() destroys whatever activity it holds, so
     * every test must assign it first.
     */
    private lateinit var controller: ActivityController<out ComponentActivity>
    /**
     * A getter, so it follows whichever controller is current rather than the one present at
     * construction.
     */
    private val activity get() = controller.get()
    private lateinit var service: LiveKitService

    /** The example host during a connected call latched in [mode] (no room can exist here). */
    private fun host(mode: AgentTriggerMode = AgentTriggerMode.WORKFLOW, mediaMode: String = "voice") {
        // Detaches an overlay left by an earlier launch before a new host is launched; on the
        // first run there is none and the safe call does nothing.
        EmbedOverlayRegistry.overlay()?.handle?.detach()
        controller = launchExample(backend)
        service = LiveKitService.getInstance(activity)
        // Latches the call mode with a copy of the current widget config whose mediaMode is
        // replaced, so each test picks voice or video; the !! fails the test if the launch left no
        // config.
        CallModeController.latch(mode, EmbedSDK.widgetConfig.value!!.copy(mediaMode = mediaMode))
        // Marks the service connected by writing its state flow directly, since no room can exist
        // here.
        service._state.value = LiveKitState(isConnected = true)
        advance(500)
    }

    @After
    fun reset() {
        // Ends the call and clears the chat URL before collapsing the widget and closing avatar
        // mode, and the activity is destroyed last.
        EmbedSDK.endCall()
        EmbedSDK.setChatPanelUrl(null)
        WidgetController.collapseSilently()
        advance(100)
        // Avatar mode is closed whatever state the test left it in, because AvatarModeController
        // is shared by every test in the process.
        AvatarModeController.forceClose()
        controller.pause().stop().destroy()
    }

    /**
     * Hands the JSON as raw bytes to the same decoder the room's data reaches, then advances so
     * the UI redraws.
     */
    private fun receive(json: String) {
        service.decodeDataChannelMessage(json.toByteArray())
        advance(500)
    }

    /**
     * Builds a card panel with one dismissible card whose only block is a header; panel("p1",
     * "Order 42") gives card id "c-p1" with the title "Order 42".
     */
    private fun panel(id: String, title: String) =
        """{"type":"panel","display":"card","panel":{"id":"$id","root":{"cards":[{"id":"c-$id","dismissible":true,
           "blocks":[{"type":"header","title":"$title"}]}]}}}"""

    /**
     * Depth-first search that checks the view itself before its children in index order and
     * returns the first match of the type, or null if none.
     */
    private fun <T> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * Lists every node of the unmerged semantics tree, parents before children, so text stays on
     * the node that draws it instead of being merged into a clickable ancestor.
     */
    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Finds the Compose root among the window's views and forces a measure and layout so the
        // tree matches the latest state; the !! fails if no Compose content is attached.
        val root = find(activity.window.decorView, ViewRootForTest::class.java)!!.apply { measureAndLayoutForTest() }
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * Joins a node's text entries and content descriptions, so a control labelled only by a
     * description is found the same way as text.
     */
    private fun SemanticsNode.words() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Matches a whole entry, not a substring: "Order 42" does not match a node reading "Order 42
     * shipped".
     */
    private fun shows(word: String) = nodes().any { word in it.words() }

    private fun click(word: String) {
        // Starts from the first node bearing the word; first() throws when none does, which fails
        // the test.
        var n: SemanticsNode? = nodes().first { word in it.words() }
        // The node carrying the text usually has no click action itself, so the walk climbs
        // parents until one does.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        // Calls the click action directly rather than dispatching a touch; the !! fails if no
        // ancestor had an action.
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        advance(500)
    }

    @Test
    fun `agent panels open avatar mode with the card, are acknowledged and closed, and the calculation bubble clears`() {
        host()
        // A panel with no root is malformed and must leave avatar mode closed.
        receive("""{"type":"panel","display":"card","panel":{"id":"bad"}}""")
        assertFalse(AvatarModeController.isAvatarFullScreen.value)

        // A well-formed panel opens avatar mode full screen with its header drawn.
        receive(panel("p1", "Order 42"))
        assertTrue(AvatarModeController.isAvatarFullScreen.value && shows("Order 42"))
        // Drawn, so acknowledged: the same delivery is not acknowledged a second time.
        val again = mutableListOf<String>()
        // Passes the current card with a collector; an empty collector shows the delivery was
        // already acknowledged when it was drawn.
        AvatarModeController.acknowledgeRendered(AvatarModeController.card.value) { again += it }
        assertEquals(emptyList<String>(), again)
        click("Close agent output")
        assertFalse(shows("Order 42"))

        receive(panel("p2", "Order 43"))
        assertTrue(shows("Order 43"))
        // panel_close names the panel by id and removes its card without any click.
        receive("""{"type":"panel_close","panelId":"p2"}""")
        assertFalse(shows("Order 43"))

        // Leaves avatar mode and expands the widget, so the calculation bubble shows in the
        // widget.
        click("Minimize avatar")
        WidgetController.expand()
        // ${'$'} writes a literal dollar inside the raw string; the frame carries one line and a
        // delay of 1000.
        receive("""{"type":"calculation","list":["2 x ${'$'}5 = ${'$'}10"],"delay":1000}""")
        assertTrue(shows("2 x \$5 = \$10"))
        // The bubble's delay runs on the real clock.
        waitFor("the bubble to clear") { !shows("2 x \$5 = \$10") && service.dataTranscription.value == null }
    }

    @Test
    fun `avatar mode shows its tabs, transcript, caption and chat panel, and Back minimises it`() {
        host()
        receive(panel("p1", "Order 42"))
        // The room's transcription would set these.
        val lines = listOf(CaptionLine("1", "Where is my order?", true, true), CaptionLine("2", "It ships today.", false, true))
        // Writes the transcript and latest-caption flows directly; the caption is the second line.
        service._transcriptLines.value = lines
        service._latestCaption.value = lines[1]
        click("Show captions")
        // The caption is drawn prefixed with the agent's name, "Ava: ".
        assertTrue(shows("Ava: It ships today."))
        click("Voice")
        assertTrue(shows("Ava is listening…"))
        click("Chat")
        // The failure message lists every word on screen; the chat tab shows both lines bare,
        // without the caption's prefix.
        assertTrue(nodes().flatMap { it.words() }.toString(), shows("Where is my order?") && shows("It ships today.") && !shows("Ava: It ships today."))
        EmbedSDK.setChatPanelUrl("https://chat.example/panel")
        advance(500)
        // Robolectric's shadow records the last URL loaded into the first WebView found in the
        // window.
        assertEquals("https://chat.example/panel", shadowOf(find(activity.window.decorView, WebView::class.java)!!).lastLoadedUrl)

        val overlay = EmbedOverlayRegistry.overlay()!!
        // A full Back press, down then up, dispatched to the overlay view itself.
        overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        advance(500)
        // Both the full-screen flag and the avatar surface must be gone.
        assertFalse(AvatarModeController.isAvatarFullScreen.value || shows("Avatar mode surface"))
        // Once the exit animation is over the return to the host screen has been announced.
        val again = mutableListOf<String>()
        AvatarModeController.announceReturnToHost("Home") { again += it }
        assertEquals(emptyList<String>(), again)

        receive(panel("p2", "Order 43"))
        // A mission's back suppresses the SDK's callback, so its press would reach the host.
        assertFalse(SdkBackCallbackRegistry.withSdkBackSuppressed { activity.onBackPressedDispatcher.hasEnabledCallbacks() })
        // Panel p2 has reopened avatar mode, so this press must be taken by the SDK: avatar mode
        // closes and the activity does not finish.
        activity.onBackPressedDispatcher.onBackPressed()
        advance(500)
        assertFalse(AvatarModeController.isAvatarFullScreen.value || activity.isFinishing)
    }

    @Test
    fun `a co-pilot video call drops cards and shows the co-pilot video screen`() {
        // A co-pilot call in video media mode.
        host(AgentTriggerMode.CO_PILOT, mediaMode = "video")
        receive(panel("p1", "Order 42"))
        // The card is dropped: avatar mode does not open and the title is never drawn.
        assertFalse(AvatarModeController.isAvatarFullScreen.value || shows("Order 42"))
        // What the auto-open does once the agent's video track arrives (no track can exist here).
        AvatarModeController.open(AvatarOpenSource.FAB)
        // With a video call, the avatar screen shows the connecting text and the agent's name but
        // no Voice tab.
        advance(500)
        assertTrue(shows("Connecting avatar…") && shows("Ava") && !shows("Voice"))
        click("Minimize avatar")
        assertFalse(AvatarModeController.isAvatarFullScreen.value)
    }

    @Test
    fun `every card block kind shows its content and actions send text and dismiss`() {
        // Only this test calls pauseFrames(), and it builds no host, so no service state is
        // involved.
        pauseFrames()
        // A bare ComponentActivity with no SDK host.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // One card holds one block of each kind, and a second card uses the error variant; the
        // cast fails the test if parsing yields another kind of message.
        val frame = parsePanelMessage(
            """{"type":"panel","display":"card","panel":{"id":"all","root":{"cards":[{"id":"c","dismissible":true,"blocks":[
            {"type":"header","eyebrow":"Order","title":"Order 42","subtitle":"Placed today","badge":{"text":"New"}},
            {"type":"text","markdown":"Arrives **Friday**"},
            {"type":"image","media":{"url":"https://img.example/mug.png"},"overlayTitle":"Blue mug","caption":"Photo","badges":[{"text":"Sale"}]},
            {"type":"list","title":"Items","items":[{"id":"m1","title":"Mug","price":"${'$'}8","trailing":"x2"}]},
            {"type":"badges","items":[{"text":"Paid","tone":"success"}]},
            {"type":"chips","items":[{"label":"Gift"}]},
            {"type":"timeline","steps":[{"label":"Shipped","state":"done"},{"label":"Delivered"}]},
            {"type":"metrics","items":[{"label":"Total","value":"${'$'}12","delta":"+2%"}]},
            {"type":"chart","points":[1,3,2],"title":"Sales","valueLabel":"3k"},
            {"type":"specs","rows":[{"label":"Size","value":"L"}]},
            {"type":"price","current":"${'$'}10","original":"${'$'}12","discountLabel":"-17%"},
            {"type":"rating","value":4.5,"count":20},
            {"type":"divider","label":"or"},
            {"type":"progress","label":"Packing","valueLabel":"50%","value":0.5},
            {"type":"expandable","title":"Details","blocks":[{"type":"text","markdown":"Gift wrapped"}]},
            {"type":"footer","source":"Shop","timestamp":"Today"},
            {"type":"sparkle"},
            {"type":"actions","items":[{"type":"send_message","label":"Track it","message":"Where is my order?"},{"type":"reply","label":"Yes"}]}
            ]},{"variant":"error","message":"Could not load returns"}]}}}""",
        ) as PanelInbound.Card
        var rendered = 0
        var closed = 0
        val sent = mutableListOf<String>()
        // ServerCard's callbacks, in order: the third counts renders, the fourth collects sent
        // text and the fifth counts closes; the second argument is null.
        activity.setContent { ServerCard(frame, null, { rendered++ }, { sent += it }, { closed++ }) }
        advance(500)
        // Each expected string must be on screen and is the assertion's message: the eyebrow
        // "Order" shows as "ORDER", "**Friday**" as plain "Arrives Friday", the rating count as
        // "(20)", and the footer joins source and timestamp with " · ".
        listOf(
            "ORDER", "Order 42", "Placed today", "New", "Arrives Friday", "Blue mug", "Photo", "Sale", "Items", "Mug",
            "\$8", "x2", "Paid", "Gift", "Shipped", "Delivered", "Total", "\$12", "+2%", "Sales", "3k", "Size", "L",
            "\$10", "-17%", "4.5", "(20)", "or", "Packing", "50%", "Details", "Shop · Today", "Could not load returns",
        ).forEach { assertTrue(it, shows(it)) }
        // An expandable block's inner blocks stay hidden until its title is clicked.
        assertFalse(shows("Gift wrapped"))
        click("Details")
        assertTrue(shows("Gift wrapped"))
        click("Track it")
        click("Yes")
        click("Close agent output")
        // A send_message action sends its message, and a reply action sends its label.
        assertEquals(listOf("Where is my order?", "Yes"), sent)
        // Compared as a pair: exactly one close and exactly one render.
        assertEquals(1 to 1, closed to rendered)
    }
}
