package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Ways a dispatcher can act on a node, queried through its `supports` check before dispatching.
 */
@EmbedInternalApi
enum class DispatchCapability {
    /** Direct activation of the node's control. */
    ACTIVATE,

    /** Activation through an accessibility action. */
    ACCESSIBILITY_ACTIVATE,

    /** Invoking the node's control actions. */
    CONTROL_ACTIONS,

    /** Focus request on an input node. */
    REQUEST_FOCUS,

    /** Text mutation. */
    SET_TEXT,

    /** Typed value read. */
    READ_VALUE,

    /** Hit testing. */
    HIT_TEST,

    /** Tap through an injected gesture. */
    GESTURE_TAP,

    /** Absolute check-state set. Without it, a check command taps for ON/OFF and fails MIXED with
     * MIXED_NOT_EXPRESSIBLE. */
    SET_CHECKED,
}
