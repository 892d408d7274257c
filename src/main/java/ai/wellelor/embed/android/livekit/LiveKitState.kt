package ai.wellelor.embed.android.livekit

/**
 * Transport-level session state: connection lifecycle, mic state,
 * connection quality and the last error.
 */
data class LiveKitState(
    val isConnected: Boolean = false,
    val isMicEnabled: Boolean = true,
    val isConnecting: Boolean = false,
    val connectionQuality: String = "UNKNOWN",
    val errorMessage: String? = null
)
