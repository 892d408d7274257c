package ai.wellelor.embed.core.intelligence.verify

/** Action family chosen from a normalised action string. */
enum class ActionFamily { TAP, TEXT, SCROLL, TRUSTED }
