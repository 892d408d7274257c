/*
 * Tests the button's visibility rules from EmbedButtonVisibilityConfig: allowed and excluded
 * screens, a show delay, per-group insets and delay policies, the drag offset of the expanded
 * card, and ending a call when the rules hide the widget. The first test mounts overlays on the
 * example host and reads their layout bounds. The second calls showDelayOn directly with chosen
 * timestamps, with EmbedWidgetPlacement holding the shared state, such as wasVisible and
 * sessionShownGroups, that the rules read. resetWidget runs before each test, and the LiveKit
 * state is cleared after it.
 */
package ai.wellelor.embed.android.widget

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedButtonContinuity.CONTINUOUS
import ai.wellelor.embed.android.EmbedButtonDelayPolicy.ONCE_PER_APP_SESSION
import ai.wellelor.embed.android.EmbedButtonDelayPolicy.ONCE_PER_GROUP_ENTRY
import ai.wellelor.embed.android.EmbedButtonGroupConfig
import ai.wellelor.embed.android.EmbedButtonVisibilityConfig
import ai.wellelor.embed.android.EmbedOverlayHandle
import ai.wellelor.embed.android.EmbedOverlayRegistry
import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.EmbedWidgetPlacement
import ai.wellelor.embed.android.host.launchExample
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.android.ui.EmbedButtonInset
import ai.wellelor.embed.example.ExampleActivity
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class WidgetVisibilityTest {

    companion object {
        private lateinit var backend: EmbedBackendStub
        @BeforeClass @JvmStatic fun start() { backend = EmbedBackendStub().start() }
        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    /**
     * Nullable because the second test launches no host, in which case close only clears the
     * LiveKit state.
     */
    private var controller: ActivityController<ExampleActivity>? = null

    @Before fun reset() = resetWidget()

    @After fun close() {
        // Cleared so that a connected state set by a test does not leak into later ones.
        LiveKitService.getInstance(RuntimeEnvironment.getApplication())._state.value = LiveKitState()
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * The collapsed button's label, used to find it on screen.
     */
    private val fab = "Open Ava assistant"

    @Test
    fun `the button follows the screen's rules, its insets and its drag, and hiding it ends a call`() {
        val activity = launchExample(backend).also { controller = it }.get()
        val service = LiveKitService.getInstance(activity)
        // Any overlay is detached first, since attachOverlay on the same activity would otherwise
        // return the existing handle. Placement state is reset so the new config starts fresh.
        fun mount(config: EmbedButtonVisibilityConfig): EmbedOverlayHandle {
            EmbedOverlayRegistry.overlay()?.handle?.detach()
            resetWidget()
            return EmbedProvider.attachOverlay(activity, "example-user", visibilityConfig = config, currentScreen = "Home")
        }
        // Cart is both allowed and excluded, so it hides the button. Promo belongs to a group with
        // its own inset, and other screens use defaultInset.
        val rules = EmbedButtonVisibilityConfig(
            allowedScreens = listOf("Home", "Cart"), excludedScreens = listOf("Cart"), showDelay = 1_500,
            groups = listOf(EmbedButtonGroupConfig("promo", listOf("Promo"), inset = EmbedButtonInset(right = 100, bottom = 200))),
            defaultInset = EmbedButtonInset(right = 40, bottom = 80),
        )
        val handle = mount(rules)
        // 300 ms falls within the 1,500 ms show delay, so the button isn't shown yet.
        advance(300)
        assertFalse(shows(activity, fab))
        waitFor("the button after the show delay") { shows(activity, fab) }
        val width = activity.window.decorView.width
        // Insets are in dp on an xhdpi screen, where 1 dp is 2 px, so a 40 dp right inset puts the
        // button's right edge at the width minus 80 px, within 6 px.
        assertEquals(width - 40 * 2f, node(activity, fab)!!.boundsInRoot.right, 6f)

        handle.currentScreen = "Promo"
        advance(500)
        // The promo group's 100 dp right inset moves the right edge to the width minus 200 px.
        assertEquals(width - 100 * 2f, node(activity, fab)!!.boundsInRoot.right, 6f)

        // A drag moves the expanded widget up, and it stays there.
        EmbedSDK.expandWidget()
        // Time is advanced after the card appears so its position has settled before its top is
        // read.
        waitFor("the card") { shows(activity, "Talk to Ava") }
        advance(500)
        val top = node(activity, "Talk to Ava")!!.boundsInRoot.top
        // Dragging the card's header up by 300 px stores a negative offsetY, and the card's top
        // moves by exactly that offset.
        drag(activity, "Shopping assistant", -300f)
        assertTrue(EmbedWidgetPlacement.offsetY < -100f)
        assertEquals(top + EmbedWidgetPlacement.offsetY, node(activity, "Talk to Ava")!!.boundsInRoot.top, 1f)

        // A connected call on the excluded Cart screen is ended by the rules, since only the copy
        // below turns endCallWhenHiddenByVisibility off.
        service._state.value = LiveKitState(isConnected = true)
        handle.currentScreen = "Cart"
        waitFor("the call ended by the excluded screen") { !service.state.value.isConnected }
        advance(500)
        assertFalse(shows(activity, fab) || shows(activity, "Talk to Ava"))

        // With endCallWhenHiddenByVisibility off, hiding the button on Cart leaves the call
        // connected.
        mount(rules.copy(endCallWhenHiddenByVisibility = false))
        service._state.value = LiveKitState(isConnected = true)
        EmbedOverlayRegistry.overlay()!!.handle.currentScreen = "Cart"
        advance(500)
        assertTrue(service.state.value.isConnected)
    }

    @Test
    fun `show delays by group continuity and delay policy`() {
        // Screen x is both allowed and excluded. Each group's screens count as allowed even though
        // they are not listed in allowedScreens.
        val rules = EmbedButtonVisibilityConfig(
            allowedScreens = listOf("x"), excludedScreens = listOf("x"), showDelay = 50,
            groups = listOf(
                EmbedButtonGroupConfig("each", listOf("e1", "e2"), delayMs = 1_000),
                EmbedButtonGroupConfig("entry", listOf("n1", "n2"), delayMs = 1_000, delayPolicy = ONCE_PER_GROUP_ENTRY),
                EmbedButtonGroupConfig("flow", listOf("f1", "f2"), CONTINUOUS, delayMs = 1_000),
                EmbedButtonGroupConfig("session", listOf("s1"), delayMs = 1_000, delayPolicy = ONCE_PER_APP_SESSION),
            ),
        )
        // showDelayOn returns null when the screen hides the button, and otherwise the delay left
        // in ms at time now. Calls update the group timers, so their order matters.
        fun at(screen: String, now: Long) = rules.showDelayOn(screen, now)
        // Excluded beats allowed; a screen outside a non-empty allowed list hides; a group's screen is allowed.
        assertNull(at("x", 0))
        // A screen that is in no group and outside the non-empty allowed list hides the button.
        assertNull(at("elsewhere", 0))
        // PER_SCREEN: the whole delay on every screen of the group.
        assertEquals(1_000L, at("e1", 0))
        // Each screen of the PER_SCREEN group restarts the full delay, even 400 ms after e1.
        assertEquals(1_000L, at("e2", 400))
        // ONCE_PER_GROUP_ENTRY: moves inside the group keep the entry timer; re-entry restarts it.
        assertEquals(1_000L, at("n1", 1_000))
        // The group is entered at 1,000 ms, and n2 at 1,400 ms keeps that timer, leaving 1000 -
        // 400 = 600 ms.
        assertEquals(600L, at("n2", 1_400))
        // At 3,000 ms the entry timer has run out, so n1 shows at once.
        assertEquals(0L, at("n1", 3_000))
        // A visit to another group counts as leaving this one, so n2 at 5,000 ms is a re-entry
        // with the full 1,000 ms.
        at("e1", 4_000)
        assertEquals(1_000L, at("n2", 5_000))
        // CONTINUOUS: the timer carries across the group's screens, and a shown button stays shown.
        assertEquals(1_000L, at("f1", 10_000))
        // 300 ms after f1, the carried timer leaves 1000 - 300 = 700 ms.
        assertEquals(700L, at("f2", 10_300))
        // Once the button has been visible, a continuous group shows it at once. The flag is set
        // back so the later cases are unaffected.
        EmbedWidgetPlacement.wasVisible = true
        assertEquals(0L, at("f1", 10_400))
        EmbedWidgetPlacement.wasVisible = false
        // ONCE_PER_APP_SESSION: once the group has shown this session, it shows at once.
        assertEquals(1_000L, at("s1", 20_000))
        // Recording the group as shown this session makes s1 show at once, even after a visit to
        // another group.
        EmbedWidgetPlacement.sessionShownGroups += "session"
        at("e1", 21_000)
        assertEquals(0L, at("s1", 22_000))
    }
}
