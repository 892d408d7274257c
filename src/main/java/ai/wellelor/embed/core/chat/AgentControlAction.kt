package ai.wellelor.embed.core.chat

/**
 * Action values sent over the `agent_control` RPC. [wire] is the token placed in the payload.
 */
enum class AgentControlAction(val wire: String) {
    /**
     * Tokens go into hand-built JSON unescaped, so keep them quote-free.
     */
    PAUSE("pause"),
    RESUME("resume"),
    STATUS("status"),
}
