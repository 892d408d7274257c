/*
 * Wires a mission bridge to an agent runtime and a snapshot pump that share one capture function
 * and one outbound frame path, then returns a handle over both. Capture turns the native source's
 * callback into a suspending call and builds a normalized snapshot from the result. Frames from
 * the runtime and the pump go into one unbounded channel, and a single coroutine forwards them to
 * the bridge's loop. The handle is created after the runtime, so the runtime's post-step push
 * reaches it through a reference that is filled in afterwards. Screen caching is wired only when a
 * graph transport is supplied.
 */
package ai.wellelor.embed.core.intelligence

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.foundation.currentTimestamp
import ai.wellelor.embed.core.intelligence.cache.ScreenCacheManager
import ai.wellelor.embed.core.intelligence.cache.UiGraphTransport
import ai.wellelor.embed.core.intelligence.capture.CaptureRequest
import ai.wellelor.embed.core.intelligence.capture.CaptureResult
import ai.wellelor.embed.core.intelligence.capture.IdleSignal
import ai.wellelor.embed.core.intelligence.capture.awaitUiSettle
import ai.wellelor.embed.core.intelligence.capture.NativeSnapshotSource
import ai.wellelor.embed.core.intelligence.exec.ActionDispatcher
import ai.wellelor.embed.core.intelligence.exec.GestureInjector
import ai.wellelor.embed.core.intelligence.exec.HighlightSink
import ai.wellelor.embed.core.intelligence.exec.NavStackProbe
import ai.wellelor.embed.core.intelligence.exec.NodeRef
import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.Scroller
import ai.wellelor.embed.core.intelligence.explore.pickScrollContainers
import ai.wellelor.embed.core.intelligence.runtime.AgentRuntime
import ai.wellelor.embed.core.intelligence.runtime.AgentRuntimeDeps
import ai.wellelor.embed.core.intelligence.runtime.CaptureScope
import ai.wellelor.embed.core.intelligence.runtime.PushReason
import ai.wellelor.embed.core.intelligence.runtime.PushTriggerRegistry
import ai.wellelor.embed.core.intelligence.runtime.SnapshotPump
import ai.wellelor.embed.core.intelligence.runtime.SnapshotPumpDeps
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.assignStableIds
import ai.wellelor.embed.core.intelligence.tree.buildSnapshot
import ai.wellelor.embed.core.intelligence.tree.normalize
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Builds an [AgentRuntime] and a [SnapshotPump] for this bridge and returns a handle over both.
 */
@EmbedInternalApi
@Suppress("LongParameterList")
public fun MissionRuntimeBridge.attachRuntime(
  scope: CoroutineScope,
  snapshotSource: NativeSnapshotSource,
  dispatcher: ActionDispatcher,
  generation: () -> Long,
  now: () -> Long,
  gestureInjector: GestureInjector? = null,
  highlightSink: HighlightSink? = null,
  scrollerFor: (target: UiNode?) -> Scroller? = { target ->
    dispatcher.scrollerFor(
      target?.let { NodeRef(it.rawId, generation()) },
      ScrollAxis.VERTICAL,
    )
  },
  crossScrollerFor: (target: UiNode?) -> Scroller? = { target ->
    dispatcher.scrollerFor(
      target?.let { NodeRef(it.rawId, generation()) },
      ScrollAxis.HORIZONTAL,
    )
  },
  idleSignal: IdleSignal? = null,
  navStackProbe: NavStackProbe? = null,
  navGoBack: (() -> Boolean)? = null,
  systemBack: (() -> Boolean)? = null,
  uiGraphTransport: UiGraphTransport? = null,
  cacheAppUserId: (() -> String)? = null,
  cacheClock: (() -> String)? = null,
  cacheElapsedMs: (() -> Long)? = null,
): AgentRuntimeHandle {
  // Supplies the fallback screen when a capture request names none.
  val captureScope = CaptureScope()
  // Adapts the callback-based source into a suspend call: the callback completes a deferred, and
  // the coroutine suspends on it until the result arrives. A failed capture yields null instead of
  // throwing, so callers must handle a missing snapshot.
  val capture: suspend (String?) -> UiSnapshot? = { screen ->
    val awaitedCapture = CompletableDeferred<CaptureResult>()
    snapshotSource.capture(CaptureRequest(screen)) { awaitedCapture.complete(it) }
    when (val captureResult = awaitedCapture.await()) {
      is CaptureResult.Success -> {
        // Normalizes once, and that same list feeds both the snapshot and stable-id assignment, so
        // the ids line up with the nodes that are kept.
        val nodes = normalize(captureResult.nodes)
        // A null screen falls back to the capture scope's current screen, which is how the cache
        // path's capture(null) gets a screen name.
        val effectiveScreen = screen ?: captureScope.current.screen
        // The timestamp is taken when the snapshot is built, after the capture has finished, not
        // when it was requested.
        buildSnapshot(
          screen = effectiveScreen,
          capturedAt = currentTimestamp(),
          viewport = captureResult.viewport,
          normalized = nodes,
          stable = assignStableIds(nodes),
          maxNodes = 150,
          overlayMetas = captureResult.overlays,
        )
      }

      is CaptureResult.Failure -> null
    }
  }
  // With unlimited capacity, trySend never fails for lack of room, so emit can be a plain
  // non-suspending function that both the runtime and the pump call.
  val outbound = Channel<JsonObject>(capacity = Channel.UNLIMITED)
  // The result of trySend is ignored, so a send on a closed channel drops the frame silently.
  val emit: (JsonObject) -> Unit = { frame -> outbound.trySend(frame) }
  // One collector forwards frames to the loop in the order they were sent, and it stops when the
  // scope is cancelled.
  scope.launch { for (frame in outbound) loop.emit(frame) }
  // The runtime's push hook reaches the handle through a holder, since the handle is built after the runtime.
  var handleRef: AgentRuntimeHandle? = null
  // The runtime gets the shared capture and emit functions; its afterStep hook does nothing until
  // the handle reference is set below.
  val runtime =
    AgentRuntime(
      AgentRuntimeDeps(
        capture = capture,
        dispatcher = dispatcher,
        generation = generation,
        emit = emit,
        now = now,
        // Without an idle signal, settling is a plain wait for the floor.
        settleForVerify = { floorMs, ceilingMs ->
          if (idleSignal == null) delay(floorMs) else awaitUiSettle(idleSignal, floorMs, ceilingMs)
        },
        gestureInjector = gestureInjector,
        highlightSink = highlightSink,
        scrollerFor = { hint, snapshot ->
          scrollerFor(pickScrollContainers(snapshot, hint).vertical)
        },
        crossScrollerFor = { hint, snapshot ->
          val strip = pickScrollContainers(snapshot, hint).horizontal
          // With a hint but no horizontal strip, no cross scroller is used.
          if (strip != null) crossScrollerFor(strip) else if (hint == null) crossScrollerFor(null) else null
        },
        navStackProbe = navStackProbe,
        navGoBack = navGoBack,
        systemBack = systemBack,
        onMissionActive = loop::missionStarted,
        onMissionDone = loop::missionFinished,
        clearActiveMissions = { loop.clearActiveMissions() },
        afterStep = { handleRef?.onPushTrigger(PushReason.ACTION) },
      ),
  )
  // The pump shares the capture, emit path and capture scope with the runtime, so its frames are
  // interleaved in the same channel as the runtime's.
  val pump =
    SnapshotPump(
      SnapshotPumpDeps(
        capture = capture,
        send = emit,
        scope = scope,
        captureScope = captureScope,
      ),
  )
  // Each handle gets its own fresh push-trigger registry, and it shares the capture scope with the
  // pump.
  val handle =
    AgentRuntimeHandle(
      runtime = runtime,
      pump = pump,
      captureScope = captureScope,
      registry = PushTriggerRegistry(),
      scope = scope,
    )
  // From here on, each runtime step fires an ACTION push through the handle.
  handleRef = handle
  // Late-bind the runtime into the bridge's mission sink delegate.
  sinkDelegate.delegate = runtime
  // Without a transport, the handle's cache, capture hook and idle signal are left at whatever
  // defaults the handle has.
  if (uiGraphTransport != null) {
    // Any cache provider that is not supplied is replaced by a fixed fallback: the current
    // timestamp, an empty user id or zero elapsed time.
    handle.cache =
      ScreenCacheManager(
        transport = uiGraphTransport,
        now = cacheClock ?: { currentTimestamp() },
        appUserId = cacheAppUserId ?: { "" },
        elapsedMs = cacheElapsedMs ?: { 0L },
      )
    // The cache captures with no screen name, so it uses the capture scope's current screen.
    handle.captureForCache = { capture(null) }
    handle.cacheIdleSignal = idleSignal
  }
  return handle
}
