package ai.wellelor.embed.android

/** Controls how [EmbedButtonGroupConfig.delayMs] applies when the user moves within / out of the group. */
enum class EmbedButtonDelayPolicy {
    /** Default: apply [EmbedButtonGroupConfig.delayMs] on each resolved screen. */
    PER_SCREEN,

    /** Apply [EmbedButtonGroupConfig.delayMs] on first resolve into the group; internal moves reuse that timer. */
    ONCE_PER_GROUP_ENTRY,

    /** Apply [EmbedButtonGroupConfig.delayMs] once for a group per app session, then reuse that timer. */
    ONCE_PER_APP_SESSION,
}
