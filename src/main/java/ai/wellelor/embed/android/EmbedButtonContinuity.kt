package ai.wellelor.embed.android

/** How [EmbedButtonGroupConfig] durations/delays span multiple screens. */
enum class EmbedButtonContinuity {
    PER_SCREEN,

    /**
     * Durations and delays carry across the group's screens instead of restarting.
     */
    CONTINUOUS,
}
