/*
 * Republishes media state each time the avatar visibility flow emits, keeping the current video
 * activity and changing only the reason text.
 */
package ai.wellelor.embed.android.livekit

import kotlinx.coroutines.flow.FlowCollector

internal class AvatarVisibilityCollector(
    private val service: LiveKitService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.publishMediaState(
            videoActive = service.currentVideoActive(),
            reason = if (value) "co-pilot avatar opened" else "co-pilot avatar hidden",
        )
    }
}
