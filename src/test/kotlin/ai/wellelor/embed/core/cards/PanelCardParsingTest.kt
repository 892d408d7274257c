/*
 * Checks how raw panel frames are classified and how card payloads are read from them. The shared
 * cardFrame fixture is parsed twice: once to check the frame type and recommendation, and once to
 * pass its panel root to cardPayloadFromPanelRoot and inspect the typed blocks. The last test
 * gives CardJson.parsePayload input it cannot read.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.avatar.PanelInbound
import ai.wellelor.embed.core.avatar.parsePanelMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PanelCardParsingTest {

    /**
     * The ${'$'} form puts a literal dollar sign into the raw string. The cards sit under
     * panel.root.props, and the recommendation sits beside root inside panel. The "sparkle" block
     * has a type that the second test expects to become an UnknownBlock.
     */
    private val cardFrame = """
        {"type":"panel","display":"card","panel":{"id":"p1","root":{"props":{"cards":[{"id":"c1","tone":"success",
         "blocks":[{"type":"title","title":"Order 42"},{"type":"kpis","items":[{"label":"Total","value":"${'$'}12"}]},
                   {"type":"pricing","current":"${'$'}10","original":"${'$'}12"},{"type":"sparkle"}]}]}},
         "recommendation":{"text":"Track it","action":{"kind":"send","channel":"chat"}}}}
    """.trimIndent()

    @Test
    fun `panel frames are classified as card, page, close, malformed or other traffic`() {
        val card = parsePanelMessage(cardFrame) as PanelInbound.Card
        assertEquals("p1", card.panelId)
        assertEquals("Track it", card.recommendation?.text)
        assertEquals("chat", card.recommendation?.action?.channel)
        // Unlike cardFrame, this frame has display "Card" and an empty root, and it is expected to
        // be a FullScreenPage rather than a Card.
        val page = parsePanelMessage("""{"type":"panel","display":"Card","panel":{"id":"p2","root":{}}}""")
        assertTrue(page is PanelInbound.FullScreenPage)
        assertEquals(PanelInbound.Close("p1"), parsePanelMessage("""{"type":"panel_close","panelId":"p1"}"""))
        // A panel frame with no root or display is Malformed. The three frames below are not panel
        // traffic and give null instead.
        assertEquals(PanelInbound.Malformed, parsePanelMessage("""{"type":"panel","panel":{"id":"p3"}}"""))
        assertNull(parsePanelMessage("""{"type":"calculation"}"""))
        assertNull(parsePanelMessage("[1,2]"))
        assertNull(parsePanelMessage("not json"))
    }

    @Test
    fun `card payload comes from the root, its props envelope or a single blocks card`() {
        val root = (parsePanelMessage(cardFrame) as PanelInbound.Card).root
        val card = cardPayloadFromPanelRoot(root).cards.single()
        assertEquals(Tone.SUCCESS, card.tone)
        val blocks = card.blocks
        assertEquals("Order 42", (blocks[0] as HeaderBlock).title)
        assertEquals("Total", (blocks[1] as MetricsBlock).items.single().label)
        assertEquals("\$12", (blocks[2] as PriceBlock).original)
        assertTrue(blocks[3] is UnknownBlock)

        // A root with a bare blocks array and no cards list is read as one card. A root with
        // neither gives an empty list.
        val single = Json.parseToJsonElement("""{"blocks":[{"type":"divider"}]}""").jsonObject
        assertTrue(cardPayloadFromPanelRoot(single).cards.single().blocks.single() is DividerBlock)
        val unknown = Json.parseToJsonElement("""{"component":"x"}""").jsonObject
        assertTrue(cardPayloadFromPanelRoot(unknown).cards.isEmpty())
    }

    @Test
    fun `a payload that cannot be read becomes one error card`() {
        // Here cards is a number inside a markdown fence, and the expected result is a single
        // error card rather than an exception.
        val payload = CardJson.parsePayload("```json\n{\"cards\": 5}\n```")
        assertEquals(CardVariant.ERROR, payload.cards.single().variant)
        assertEquals(Tone.DANGER, payload.cards.single().tone)
    }
}
