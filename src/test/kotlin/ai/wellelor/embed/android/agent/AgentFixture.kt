/*
 * Fixtures for the agent mission tests: a small Compose shop whose state the tests read back, a
 * builder for mission frames, and RecordingAgent. RecordingAgent joins its own agent runtime to
 * the current AgentHostView and records every outgoing frame as parsed JSON. A host must exist
 * first, since RecordingAgent reads AgentHostView.current when it is built. Tests then feed frames
 * through receive, read the recorded frames with ofType, statuses, awaitEnd and lastSnapshotNodes,
 * and call stop so that no coroutine outlives the test.
 */
package ai.wellelor.embed.android.agent

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.intelligence.AgentHostView
import ai.wellelor.embed.android.intelligence.AndroidActionDispatcher
import ai.wellelor.embed.android.intelligence.AndroidCaptureSource
import ai.wellelor.embed.android.intelligence.AndroidGestureInjector
import ai.wellelor.embed.android.intelligence.AndroidHighlightSink
import ai.wellelor.embed.android.intelligence.AndroidIdleSignal
import ai.wellelor.embed.android.intelligence.AndroidInteractionTrigger
import ai.wellelor.embed.android.intelligence.AndroidNodeRegistry
import ai.wellelor.embed.android.intelligence.AndroidOverlayTrigger
import ai.wellelor.embed.android.intelligence.AndroidScrollTrigger
import ai.wellelor.embed.android.intelligence.ComposeSemanticsAccess
import ai.wellelor.embed.android.livekit.AgentNavStackProbe
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.core.intelligence.AgentRuntimeHandle
import ai.wellelor.embed.core.intelligence.MissionRuntimeBridge
import ai.wellelor.embed.core.intelligence.attachRuntime
import android.app.Activity
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Words far enough apart that no fuzzy text match takes one for another. */
val SHELF = listOf(
    "Alfa", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliett", "Kilo",
    "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango", "Uniform", "Victor",
    "Whiskey", "Xray", "Yankee", "Zulu",
)

/** What the small Compose shop screen shows, read by the tests. */
class ShopState {
    // These are mirrors of the composable's state, copied on each composition, so a change shows
    // here only after the looper has recomposed.
    var added = 0
    var gift = false
    var size = "Medium"
    var backs = 0
    // Set during composition, so reading it before the content has composed throws
    // UninitializedPropertyAccessException.
    lateinit var shelf: LazyListState
}

/** A ComponentActivity showing a small Compose shop screen, with the widget attached as an overlay. */
fun composeShop(state: ShopState): ActivityController<ComponentActivity> {
    // setup() drives the activity to resumed before any content is set.
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity = controller.get()
    activity.setContent {
        var added by remember { mutableIntStateOf(0) }
        var gift by remember { mutableStateOf(false) }
        var size by remember { mutableStateOf("Medium") }
        var open by remember { mutableStateOf(false) }
        var backs by remember { mutableIntStateOf(0) }
        // Counts back presses, so a back mission shows up as backs rising by one.
        BackHandler { backs++ }
        // rememberLazyListState returns the same state on every recomposition, so this
        // reassignment always hands the tests the live list state.
        state.shelf = rememberLazyListState()
        state.added = added; state.gift = gift; state.size = size; state.backs = backs
        Column {
            Button(onClick = { added++ }) { Text("Added $added") }
            // The whole row handles the toggle; the Checkbox has no callback of its own, so the
            // row's text and toggle belong to one clickable element.
            Row(Modifier.toggleable(gift, onValueChange = { gift = it })) { Checkbox(gift, null); Text("Gift wrap") }
            Text("Size: $size", Modifier.clickable { open = !open })
            // The options exist only while open is true; tapping one sets the size and closes the
            // list again.
            if (open) listOf("Small", "Large").forEach { Text(it, Modifier.clickable { size = it; open = false }) }
            // The fixed 200 dp height keeps most of the 26 shelf words off screen, which gives the
            // scroll missions something to do.
            LazyColumn(Modifier.height(200.dp), state.shelf) { items(SHELF) { Text(it) } }
        }
    }
    // The overlay is attached after setContent and labels the screen Shop, with a fixed app user
    // id.
    EmbedProvider.attachOverlay(activity, appUserId = "agent-user", currentScreen = "Shop")
    // advance steps the clock a frame at a time, so these 300 ms let the widget compose before the
    // controller is returned.
    advance(300)
    return controller
}

/** A mission frame of [steps] (step objects as JSON). */
fun mission(id: String, vararg steps: String) =
    """{"type":"mission","mission_id":"$id","steps":[${steps.joinToString(",")}]}"""

/**
 * The agent runtime joined to the host view the program attached to, the way
 * LiveKitService.attachAgentRuntime joins it, with a transport that records the outgoing frames
 * (there is no room to send them to here), and labelling snapshots with [screen] as the widget
 * does. The program's own runtime is detached first.
 */
class RecordingAgent(activity: Activity, screen: String) {
    /**
     * Each outgoing frame is kept in the order the transport received it; every query method below
     * filters this list.
     */
    val frames = mutableListOf<JsonObject>()
    /**
     * Dispatchers.Main makes runtime work run on the looper that advance drives. SupervisorJob
     * stops one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Assigned in init; the bridge's UI-tree callback reads it only when that callback runs.
     */
    private lateinit var handle: AgentRuntimeHandle
    private val bridge = MissionRuntimeBridge(
        scope = scope,
        onUiTreeRequest = { screen -> handle.pushRequested(screen) },
        transport = { frames += Json.parseToJsonElement(it).jsonObject },
    )

    init {
        // Detaches the program's runtime first, so only this runtime answers frames.
        LiveKitService.getInstance(activity).detachAgentRuntime()
        // The !! throws if no widget has been attached yet, so a host must be built before the
        // recorder.
        val hostView = AgentHostView.current!!
        // The screen density is passed to the dispatcher, gesture injector and highlight sink,
        // which work in pixels.
        val density = hostView.resources.displayMetrics.density
        bridge.start()
        handle = bridge.attachRuntime(
            scope = scope,
            snapshotSource = AndroidCaptureSource(hostView = hostView),
            dispatcher = AndroidActionDispatcher(hostView = hostView, density = density),
            generation = { AndroidNodeRegistry.currentGeneration },
            now = { SystemClock.elapsedRealtime() },
            gestureInjector = AndroidGestureInjector(hostView = hostView, density = density),
            highlightSink = AndroidHighlightSink(density = density),
            idleSignal = AndroidIdleSignal(),
            navStackProbe = AgentNavStackProbe(),
        )
        // The runtime is started before the capture scope is set and triggers are installed, with
        // the screen label passed as the scope.
        handle.start()
        handle.setCaptureScope(screen, true)
        // Watching the host's content root is what lets a scroll of the host push a snapshot with
        // no request_ui_tree frame.
        val scroll = AndroidScrollTrigger().apply { watch(ComposeSemanticsAccess.hostContentRootOf(hostView)) }
        handle.installTriggers(scroll, AndroidInteractionTrigger(scope), AndroidOverlayTrigger(scope))
    }

    /** Hands [frame] to the runtime as the room's data channel would. */
    fun receive(frame: String) = check(bridge.handlePayload(frame.toByteArray()))

    /**
     * Frames without a primitive type never match.
     */
    fun ofType(type: String) = frames.filter { it.str("type") == type }

    /** The mission_status values sent for [missionId], in order. */
    fun statuses(missionId: String) =
        ofType("mission_status").filter { it.str("mission_id") == missionId }.map { it.str("status")!! }

    /** Runs the looper until [missionId] reached a final status, returning its statuses. */
    fun awaitEnd(missionId: String): List<String> {
        // Twenty seconds of wall-clock time bound the loop; on timeout the statuses seen so far
        // are returned without failing, so the caller's assertions report the problem.
        val end = System.currentTimeMillis() + 20_000
        while (statuses(missionId).none { it in FINAL } && System.currentTimeMillis() < end) {
            // Each pass moves the looper 100 ms, so timers inside the mission fall due.
            advance(100)
            Thread.sleep(2)
        }
        return statuses(missionId)
    }

    /** The nodes of the latest ui_snapshot. */
    fun lastSnapshotNodes() = ofType("ui_snapshot").last()["nodes"]!!.jsonArray.map { it.jsonObject }

    /**
     * Stops the handle, then the bridge, then cancels the scope so no coroutine survives into the
     * next test.
     */
    fun stop() {
        handle.stop()
        bridge.stop()
        scope.cancel()
    }

    companion object {
        /**
         * The statuses awaitEnd treats as the end of a mission.
         */
        val FINAL = setOf("succeeded", "failed", "cancelled")
    }
}

/**
 * Returns a primitive's content as text, so booleans and numbers come back as strings such as
 * "true". A missing key or an object or array value gives null, while a JSON null gives the string
 * "null".
 */
fun JsonObject.str(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.content
