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

    private var controller: ActivityController<ExampleActivity>? = null

    @Before fun reset() = resetWidget()

    @After fun close() {
        LiveKitService.getInstance(RuntimeEnvironment.getApplication())._state.value = LiveKitState()
        controller?.pause()?.stop()?.destroy()
    }

    private val fab = "Open Ava assistant"


    @Test
    fun `show delays by group continuity and delay policy`() {
        val rules = EmbedButtonVisibilityConfig(
            allowedScreens = listOf("x"), excludedScreens = listOf("x"), showDelay = 50,
            groups = listOf(
                EmbedButtonGroupConfig("each", listOf("e1", "e2"), delayMs = 1_000),
                EmbedButtonGroupConfig("entry", listOf("n1", "n2"), delayMs = 1_000, delayPolicy = ONCE_PER_GROUP_ENTRY),
                EmbedButtonGroupConfig("flow", listOf("f1", "f2"), CONTINUOUS, delayMs = 1_000),
                EmbedButtonGroupConfig("session", listOf("s1"), delayMs = 1_000, delayPolicy = ONCE_PER_APP_SESSION),
            ),
        )
        fun at(screen: String, now: Long) = rules.showDelayOn(screen, now)
        // Excluded beats allowed; a screen outside a non-empty allowed list hides; a group's screen is allowed.
        assertNull(at("x", 0))
        assertNull(at("elsewhere", 0))
        // PER_SCREEN: the whole delay on every screen of the group.
        assertEquals(1_000L, at("e1", 0))
        assertEquals(1_000L, at("e2", 400))
        // ONCE_PER_GROUP_ENTRY: moves inside the group keep the entry timer; re-entry restarts it.
        assertEquals(1_000L, at("n1", 1_000))
        assertEquals(600L, at("n2", 1_400))
        assertEquals(0L, at("n1", 3_000))
        at("e1", 4_000)
        assertEquals(1_000L, at("n2", 5_000))
        // CONTINUOUS: the timer carries across the group's screens, and a shown button stays shown.
        assertEquals(1_000L, at("f1", 10_000))
        assertEquals(700L, at("f2", 10_300))
        EmbedWidgetPlacement.wasVisible = true
        assertEquals(0L, at("f1", 10_400))
        EmbedWidgetPlacement.wasVisible = false
        // ONCE_PER_APP_SESSION: once the group has shown this session, it shows at once.
        assertEquals(1_000L, at("s1", 20_000))
        EmbedWidgetPlacement.sessionShownGroups += "session"
        at("e1", 21_000)
        assertEquals(0L, at("s1", 22_000))
    }
}
