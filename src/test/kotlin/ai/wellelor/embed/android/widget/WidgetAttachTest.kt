/*
 * Tests how the widget is mounted into a host. EmbedProvider.attach wraps Compose content and
 * places the widget after it. attachOverlay adds one shared overlay view, tracked by
 * EmbedOverlayRegistry, to an activity's or a dialog's content view. One backend stub serves the
 * whole class, and each test resets the widget's shared placement state first and tears down the
 * activity stored in controller afterwards. Screen changes made through the returned handle reach
 * both storage and the overlay's screenState.
 */
package ai.wellelor.embed.android.widget

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedOverlayRegistry
import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.host.initializeSdk
import ai.wellelor.embed.android.host.launchExample
import ai.wellelor.embed.pauseFrames
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.app.Dialog
import android.view.ViewGroup
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics and a fixed 411x820 dp xhdpi screen give Compose real layout bounds, which node
 * and shows need, since they skip nodes with empty bounds.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class WidgetAttachTest {

    /**
     * Started once for the class because every test talks to the same stub, and stopped after the
     * last test.
     */
    companion object {
        private lateinit var backend: EmbedBackendStub
        @BeforeClass @JvmStatic fun start() { backend = EmbedBackendStub().start() }
        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    /**
     * Nullable, so close does nothing when no activity was stored. With two activities, only the
     * one stored here is destroyed by close.
     */
    private var controller: ActivityController<out ComponentActivity>? = null

    /**
     * Widget state lives in singletons and outlives each activity, so it is reset before every
     * test.
     */
    @Before fun reset() = resetWidget()

    @After fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun `attach draws the host content with the widget above it and stores the user id`() {
        pauseFrames()
        initializeSdk(backend)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()
        EmbedProvider.attach(activity, appUserId = "attach-user") { Text("Host content") }
        // The button is not there right after attach, so composition is polled until it appears.
        waitFor("the widget button") { shows(activity, "Open Ava assistant") }
        val words = nodes(activity).flatMap { it.words() }
        // Words are collected in semantics-tree order, so a lower index means the host content
        // comes before the widget button.
        assertTrue(words.indexOf("Host content") < words.indexOf("Open Ava assistant"))
        assertEquals("attach-user", EmbedSDK.storedAppUserId())
    }

    @Test
    fun `attachOverlay mounts once, follows the screen, moves into a dialog and back, and detaches`() {
        val activity = launchExample(backend).also { controller = it }.get()
        val home = activity.findViewById<ViewGroup>(android.R.id.content)
        // launchExample has already mounted an overlay, on the activity's android.R.id.content.
        val overlay = EmbedOverlayRegistry.overlay()!!
        assertSame(home, overlay.parent)
        waitFor("the user id in storage") { EmbedSDK.storedAppUserId() == "example-user" }
        waitFor("the widget button") { shows(activity, "Open Ava assistant") }

        // A second attachOverlay on the same activity returns the existing handle rather than
        // mounting again, even with a different user id.
        val handle = EmbedProvider.attachOverlay(activity, appUserId = "someone-else")
        assertSame(overlay.handle, handle)
        handle.currentScreen = "Cart"
        assertEquals("Cart", EmbedSDK.getStorageService().get("current_screen"))
        assertEquals("Cart", overlay.screenState.value)

        // The dialog is given content so it has a content view for the overlay to move into.
        val dialog = Dialog(activity).apply { setContentView(android.widget.TextView(activity)); show() }
        advance()
        // Attaching to the shown dialog moves the same overlay into its content view and returns
        // the same handle.
        assertSame(handle, EmbedProvider.attachOverlay(dialog, activity))
        assertSame(dialog.window!!.findViewById<ViewGroup>(android.R.id.content), overlay.parent)
        // Dismissing the dialog returns the overlay to the activity's content view once time
        // advances.
        dialog.dismiss()
        advance()
        assertSame(home, overlay.parent)
        // A dialog with no window can't host the overlay, so attachOverlay returns null.
        assertNull(EmbedProvider.attachOverlay(object : Dialog(activity) {
            override fun getWindow(): Window? = null
        }, activity))

        // detach removes the overlay from its parent and unregisters it from EmbedOverlayRegistry.
        handle.detach()
        assertFalse(handle.isAttached)
        assertNull(overlay.parent)
        assertNull(EmbedOverlayRegistry.overlay())
    }

    @Test
    fun `a second activity's attachOverlay mounts its own overlay, which the first one's destroy leaves registered`() {
        val first = launchExample(backend)
        val second = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }
        second.get().setContentView(android.widget.TextView(second.get()))
        val handle = EmbedProvider.attachOverlay(second.get(), appUserId = "example-user")
        val overlay = EmbedOverlayRegistry.overlay()!!
        assertSame(second.get().findViewById<ViewGroup>(android.R.id.content), overlay.parent)
        // Destroying the first activity must leave the overlay mounted on the second activity
        // registered and attached.
        first.pause().stop().destroy()
        assertSame(overlay, EmbedOverlayRegistry.overlay())
        assertTrue(handle.isAttached)
    }
}
