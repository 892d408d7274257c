package ai.wellelor.embed.core.intelligence.capture

import ai.wellelor.embed.core.intelligence.tree.RawNode
import ai.wellelor.embed.core.intelligence.tree.Viewport

/**
 * Scriptable [NativeSnapshotSource] for tests: each [capture] delivers the next scripted
 * [CaptureResult] synchronously and is recorded in [requests] for assertions.
 */
class FakeSnapshotSource : NativeSnapshotSource {
    /**
     * Results are consumed first in, first out, one per capture call.
     */
    private val scripted = ArrayDeque<CaptureResult>()
    private val requestLog = mutableListOf<CaptureRequest>()

    /** Requests received, in call order. */
    val requests: List<CaptureRequest> get() = requestLog

    fun script(result: CaptureResult) { scripted.addLast(result) }

    /** Convenience: script a [CaptureResult.Success] built from raw nodes. */
    fun scriptNodes(nodes: List<RawNode>, viewport: Viewport = Viewport(411, 824)) =
        script(CaptureResult.Success(nodes, viewport))

    override fun capture(request: CaptureRequest, callback: (CaptureResult) -> Unit) {
        requestLog.add(request)
        val next = scripted.removeFirstOrNull()
        // Throws IllegalStateException when nothing is scripted; the request is logged beforehand,
        // so the count in the message is 1-based.
        check(next != null) { "FakeSnapshotSource: capture #${requestLog.size} was not scripted" }
        // Delivered synchronously, before capture returns.
        callback(next)
    }
}
