package ai.wellelor.embed.core.intelligence.explore

/// Text match classification. `strength` is `2.0` for any exact/substring
/// match (tiers 1–4) and the fuzzy similarity in `[0.75, 1.0]` for a tier-5
/// fuzzy match. `score` ranks matches; higher is better.
data class TextMatch(val strength: Double, val score: Double)
