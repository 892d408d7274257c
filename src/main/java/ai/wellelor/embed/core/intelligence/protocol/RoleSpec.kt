package ai.wellelor.embed.core.intelligence.protocol

import ai.wellelor.embed.core.intelligence.tree.NodeRole

/**
 * A role constraint that keeps roles outside the device's [NodeRole]
 * vocabulary: a non-empty but unrecognised role is kept as [Unrecognised]
 * instead of being dropped.
 */
sealed interface RoleSpec {
    /** The role string as it appeared on the wire. */
    val wire: String

    /** Recognised by this build's [NodeRole] vocabulary. */
    data class Known(val role: NodeRole) : RoleSpec {
        override val wire: String get() = role.wire
    }

    /** Non-empty but not in this build's vocabulary. */
    data class Unrecognised(override val wire: String) : RoleSpec

    companion object {
        /** `null`/empty → no constraint (`null`); otherwise Known or Unrecognised. */
        fun of(raw: String?): RoleSpec? {
            // Empty and null both mean "no constraint", so "" never becomes Unrecognised.
            if (raw.isNullOrEmpty()) return null
            val known = NodeRole.fromWire(raw)
            // The raw string is kept unchanged, so an unknown role can be echoed back as it was
            // received.
            return if (known != null) Known(known) else Unrecognised(raw)
        }
    }
}
