package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.config.isSyntheticDispatchEnabled
import ai.wellelor.embed.core.intelligence.exec.DispatchCapability

/** Which [DispatchCapability] rungs the Android dispatcher offers. */
internal object AndroidDispatchPolicy {

    /**
     * Control actions have no Android path (the dispatcher answers Unsupported); the gesture tap
     * follows the `nativeBridge` flag, read afresh on each call; everything else is supported.
     */
    fun supports(capability: DispatchCapability): Boolean = when (capability) {
        DispatchCapability.CONTROL_ACTIONS -> false
        DispatchCapability.GESTURE_TAP -> isSyntheticDispatchEnabled()
        else -> true
    }
}
