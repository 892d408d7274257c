package ai.wellelor.embed.core.intelligence.runtime

/**
 * The kinds of guided run the engine hosts.
 */
enum class RunKind { MISSION, HIGHLIGHT }
