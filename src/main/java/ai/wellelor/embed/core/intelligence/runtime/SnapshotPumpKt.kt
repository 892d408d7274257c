@file:JvmName("SnapshotPumpKt")

package ai.wellelor.embed.core.intelligence.runtime

/** Maximum raw bytes of an encoded snapshot sent over the transport. */
const val SNAPSHOT_SEND_CAP_BYTES: Int = 15_000

/** Headroom kept below [SNAPSHOT_SEND_CAP_BYTES]. */
const val SNAPSHOT_SEND_HEADROOM_BYTES: Int = 500
