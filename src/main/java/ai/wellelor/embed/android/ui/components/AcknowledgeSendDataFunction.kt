/*
 * Adapts a LiveKitService into a String function that forwards each string to its sendData.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.livekit.LiveKitService

internal class AcknowledgeSendDataFunction(
    private val liveKitService: LiveKitService,
) : (String) -> Unit {
    override fun invoke(data: String) {
        liveKitService.sendData(data)
    }
}
