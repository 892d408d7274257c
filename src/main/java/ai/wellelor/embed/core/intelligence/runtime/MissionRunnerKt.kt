@file:JvmName("MissionRunnerKt")

package ai.wellelor.embed.core.intelligence.runtime

/** Bounds the pre-cancel set so an id flood cannot grow memory without limit. */
public const val MAX_PENDING_CANCELS: Int = 128
