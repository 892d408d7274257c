package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.livekit.LiveKitService

/**
 * Callback for acknowledgeRendered that passes each payload to sendData unchanged.
 */
internal class AcknowledgeSendDataFunction(
    private val receiver: LiveKitService,
) : (String) -> Unit {
    override fun invoke(data: String) {
        receiver.sendData(data)
    }
}
