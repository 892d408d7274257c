/*
 * Checks that host analytics reach the backend stub. Events tracked through EmbedSDK before
 * USER_DATA gives an app user id are delivered once it does, with their data sent as strings. Taps
 * on the host's tagged views produce an event named after the tag plus "_pressed", but only while
 * an overlay is attached. Taps are dispatched as real touch events to the root view, and each
 * count waits for a later marker event, so it sees everything sent before it.
 */
package ai.wellelor.embed.android.host

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.core.events.EventKeys
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostAnalyticsTest {

    /**
     * A new stub for each test instance, started at construction and stopped after each test.
     */
    private val backend = EmbedBackendStub().start()

    @After fun stop() = backend.stop()

    /**
     * Takes the last sent event with that name and turns its data object into a string map; the !!
     * fails the test if a field is missing.
     */
    private fun sentData(eventName: String): Map<String, String> =
        backend.sent().last { it["event_name"]!!.jsonPrimitive.content == eventName }["data"]!!
            .jsonObject.mapValues { it.value.jsonPrimitive.content }

    @Test
    fun `tracked, rage-click and form events reach the backend once the user is known`() {
        initializeSdk(backend)
        EmbedSDK.trackEvent("cart_opened", mapOf("items" to 2))
        EmbedSDK.event(EventKeys.USER_DATA, mapOf("app_user_id" to "a1"))
        // Expected as element_type "View", with the point sent as "12.0" and "34.0" and a
        // click_count of "4".
        EmbedSDK.trackRageClick("pay_button", 12f to 34f, 4)
        EmbedSDK.trackFormEvent("signup", "submit", mapOf("plan" to "pro"))
        // Waits until all three names have arrived; the order among them is not checked.
        waitFor("the three events") {
            backend.eventNames().containsAll(listOf("cart_opened", "rage_click", "form_event"))
        }
        assertEquals(mapOf("items" to "2"), sentData("cart_opened"))
        assertEquals(
            mapOf("element_id" to "pay_button", "element_type" to "View", "x" to "12.0", "y" to "34.0", "click_count" to "4"),
            sentData("rage_click"),
        )
        assertEquals(mapOf("form_id" to "signup", "event_type" to "submit", "plan" to "pro"), sentData("form_event"))
    }

    @Test
    fun `a tap on the host's button is tracked while the widget shows and not once it is gone`() {
        val host = launchExample(backend)
        val activity = host.get()
        EmbedSDK.event(EventKeys.USER_DATA, mapOf("app_user_id" to "example-user"))
        // Waits until the backend has received something, so the user is known before the first
        // tap.
        waitFor("the user") { backend.sent().isNotEmpty() }
        val button = activity.tagged<Button>("count_button")
        val pressed = "count_button_pressed"

        tap(button)
        EmbedSDK.trackEvent("after_first_tap")
        waitFor("the first tap") { "after_first_tap" in backend.eventNames() }
        // The marker was tracked after the tap and the queue keeps order, so by now the tap's
        // single event has arrived.
        assertEquals(1, backend.eventNames().count { it == pressed })
        assertEquals("Tapped 1 times", button.text)

        // A tap in a dialog the widget moved into names the dialog's button.
        val ok = Button(activity).apply { tag = "dialog_ok"; setOnClickListener {} }
        // The button is tagged "dialog_ok" and has a click listener, and it is shown in a dialog.
        val dialog = Dialog(activity).apply { setContentView(ok); show() }
        advance()
        // Attaches the overlay to the dialog's window, so taps there are tracked under the dialog
        // button's tag.
        EmbedProvider.attachOverlay(dialog, activity)
        tap(ok)
        EmbedSDK.trackEvent("after_dialog_tap")
        waitFor("the dialog tap") { "after_dialog_tap" in backend.eventNames() }
        assertEquals(1, backend.eventNames().count { it == "dialog_ok_pressed" })
        dialog.dismiss()
        advance()

        // The events queue keeps order, so a second tap tracked would arrive before the marker.
        EmbedProvider.attachOverlay(activity).detach()
        // With the overlay detached, the tap still reaches the host, so the label becomes "Tapped
        // 2 times", but no second pressed event is sent.
        tap(button)
        EmbedSDK.trackEvent("after_second_tap")
        waitFor("the second tap") { "after_second_tap" in backend.eventNames() }
        assertEquals(1, backend.eventNames().count { it == pressed })
        assertEquals("Tapped 2 times", button.text)
        host.pause().stop().destroy()
    }

    /** A finger down and up on [view]'s centre, delivered to the window as the system does. */
    private fun tap(view: View) {
        // Screen coordinates of the view's top-left corner; half its width and height are added to
        // reach the centre.
        val at = IntArray(2).also(view::getLocationOnScreen)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up at the same point, both with time 0 and no meta state.
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))
        }
        advance()
    }
}
