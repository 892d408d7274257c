package ai.wellelor.embed.core.intelligence.explore

/**
 * Which precedence tier decided the match.
 */
enum class MatchSource { STABLE_ID, IDENTIFIER, TEXT, SUBTREE, ROLE, BOUNDS }
