package ai.wellelor.embed.core.intelligence.capture

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * The platform side of a UI capture. Each [capture] call delivers exactly one
 * [CaptureResult] to [callback], either before returning or later.
 */
@EmbedInternalApi
interface NativeSnapshotSource {
    fun capture(request: CaptureRequest, callback: (CaptureResult) -> Unit)
}
