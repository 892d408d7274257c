/*
 * Wraps a LiveKitService as a String function that forwards each string to sendData.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.livekit.LiveKitService

private class SendDataFunction(
    private val liveKitService: LiveKitService,
) : (String) -> Unit {
    override fun invoke(data: String) {
        liveKitService.sendData(data)
    }
}
