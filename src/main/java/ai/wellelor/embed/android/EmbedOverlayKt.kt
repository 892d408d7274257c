@file:JvmName("EmbedOverlayKt")

package ai.wellelor.embed.android

/** Returns [explicit] unless it is null or blank, else [activityName], else "unknown". */
internal fun resolveInitialScreen(explicit: String?, activityName: String?): String =
    explicit?.takeIf { it.isNotBlank() } ?: activityName ?: "unknown"
