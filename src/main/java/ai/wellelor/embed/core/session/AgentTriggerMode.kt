/*
 * Two trigger modes; parseAgentTriggerMode maps "copilot" and "workflow" text onto them.
 */
package ai.wellelor.embed.core.session

public enum class AgentTriggerMode { CO_PILOT, WORKFLOW }
