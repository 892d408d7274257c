/*
 * Checks chat text sanitizing, the bounded outbound text queue and the agent pause controls, each
 * with fixed inputs.
 */
package ai.wellelor.embed.core.chat

import ai.wellelor.embed.core.avatar.AvatarTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTextRulesTest {

    @Test
    fun `text is trimmed and blank text is not sendable`() {
        assertEquals("hello there", sanitizeChatText("  hello there \n"))
        assertNull(sanitizeChatText(" \t\n "))
    }

    @Test
    fun `outbound queue keeps order, refuses past capacity and drains empty`() {
        // With capacity 2, the third enqueue returns false and is not kept. drain gives the first
        // two in insertion order and leaves the queue empty.
        val queue = OutboundTextQueue(capacity = 2)
        assertTrue(queue.enqueue(PendingText("1", "a")))
        assertTrue(queue.enqueue(PendingText("2", "b")))
        assertFalse(queue.enqueue(PendingText("3", "c")))
        assertEquals(listOf("a", "b"), queue.drain().map { it.text })
        assertTrue(queue.isEmpty)
    }

    @Test
    fun `agent control replies and pausing on a third-party chat panel`() {
        assertEquals("""{"action":"pause"}""", agentControlPayload(AgentControlAction.PAUSE))
        assertEquals(true, parseAgentControlReply("""{"Paused":TRUE}"""))
        assertEquals(false, parseAgentControlReply("resumed"))
        assertNull(parseAgentControlReply("""{"paused": true}"""))
        assertNull(parseAgentControlReply(null))
        // Pausing is expected only on the CHAT tab with an https URL, which may carry surrounding
        // spaces. A file URL or the VOICE tab gives false.
        assertTrue(shouldPauseAgent(AvatarTab.CHAT, " https://chat.example/panel "))
        assertFalse(shouldPauseAgent(AvatarTab.CHAT, "file:///local.html"))
        assertFalse(shouldPauseAgent(AvatarTab.VOICE, "https://chat.example/panel"))
    }
}
