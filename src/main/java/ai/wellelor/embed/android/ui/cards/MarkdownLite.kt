/*
 * Converts a small Markdown subset into a Compose AnnotatedString for chat cards. markdownLite
 * splits the source into lines and picks one block form per line from its leading marker. It
 * writes any styled prefix, then passes the remaining text to appendInline inside the block's
 * style, so inline spans nest within block styling. appendInline scans left to right for bold,
 * italic, code and link spans. It collects plain characters in a buffer that is flushed before
 * each styled span and at the end, which keeps the output in source order.
 */
package ai.wellelor.embed.android.ui.cards

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * Tiny Markdown renderer for chat answers. It handles a small subset:
 * `- bullets` / `* bullets`, `1. lists`, `> quotes`, `## ` and `### ` headings,
 * and inline `**bold**`, `*italic*` / `_italic_`, `` `code` `` and
 * `[label](url)` links. Anything else falls through as plain text.
 */
internal fun markdownLite(source: String, colors: CardColors, accent: Color = colors.accent): AnnotatedString =
    buildAnnotatedString {
        // Converting CRLF first means splitting on "\n" leaves no carriage returns inside lines.
        val lines = source.replace("\r\n", "\n").split("\n")
        // Holds the number the next ordered item must carry, and is reset by blank lines. For
        // example, "1. a" then "2. b" render as numbered items, but a following "5. c" does not
        // match "3. " and falls through as plain text.
        var orderedIndex = 1
        lines.forEachIndexed { i, rawLine ->
            if (i > 0) append("\n")
            val line = rawLine.trimEnd()
            // Detect block-level markers on the trimmed view, emit on the original.
            val trimmed = line.trimStart()
            when {
                // A blank line emits nothing itself; it only restarts list numbering.
                trimmed.isEmpty() -> {
                    orderedIndex = 1
                }

                // Because this branch comes before inline parsing, a line starting with "* " is
                // always a bullet, never italic.
                trimmed.startsWith("- ") || trimmed.startsWith("* ") -> {
                    withStyle(SpanStyle(color = accent)) { append("•  ") }
                    appendInline(trimmed.drop(2), colors, accent)
                }

                // This only matches the expected number, so "10. " works after nine items.
                // substringAfter cuts at the first ". ", which is the marker itself.
                trimmed.length > 2 && trimmed[0].isDigit() && trimmed.startsWith("$orderedIndex. ") -> {
                    withStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)) {
                        append("$orderedIndex.  ")
                    }
                    orderedIndex++
                    appendInline(trimmed.substringAfter(". "), colors, accent)
                }

                trimmed.startsWith("> ") -> {
                    withStyle(SpanStyle(color = accent)) { append("▍ ") }
                    withStyle(SpanStyle(color = colors.textMuted, fontStyle = FontStyle.Italic)) {
                        appendInline(trimmed.drop(2), colors, accent)
                    }
                }

                trimmed.startsWith("### ") -> {
                    withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.SemiBold)) {
                        appendInline(trimmed.drop(4), colors, accent)
                    }
                }

                trimmed.startsWith("## ") -> {
                    withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.Bold, fontSize = 16.sp)) {
                        appendInline(trimmed.drop(3), colors, accent)
                    }
                }

                else -> appendInline(line, colors, accent)
            }
        }
    }

private fun AnnotatedString.Builder.appendInline(text: String, colors: CardColors, accent: Color) {
    var i = 0
    val n = text.length
    val buffer = StringBuilder()

    fun flushBuffer() {
        if (buffer.isNotEmpty()) {
            append(buffer.toString()); buffer.clear()
        }
    }

    while (i < n) {
        // The rest of the text is used only for prefix tests; searches for closing markers run on
        // the full text from index i.
        val rest = text.substring(i)
        when {
            // **bold**
            rest.startsWith("**") -> {
                // The double asterisk is tested before the single one, so "**b**" becomes bold
                // rather than empty italics. In "a **b** c", "a " is flushed, "b" is bolded, and i
                // moves past the closing pair. Markers inside the bold span are appended
                // literally.
                val end = text.indexOf("**", startIndex = i + 2)
                if (end < 0) {
                    buffer.append("**"); i += 2
                } else {
                    flushBuffer()
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = colors.text)) {
                        append(text.substring(i + 2, end))
                    }
                    i = end + 2
                }
            }
            // *italic* / _italic_
            (rest.startsWith("*") || rest.startsWith("_")) -> {
                val mark = rest[0]
                // The closing mark must be the same character, so an unmatched "_" or "*" is kept
                // as literal text.
                val end = text.indexOf(mark, startIndex = i + 1)
                if (end < 0) {
                    buffer.append(mark); i++
                } else {
                    flushBuffer()
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                        append(text.substring(i + 1, end))
                    }
                    i = end + 1
                }
            }
            // `code`
            rest.startsWith("`") -> {
                val end = text.indexOf('`', startIndex = i + 1)
                if (end < 0) {
                    buffer.append('`'); i++
                } else {
                    flushBuffer()
                    withStyle(
                        SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = colors.innerFill,
                            color = accent,
                            fontSize = 13.sp,
                        )
                    ) {
                        // The padding spaces sit inside the styled span, so the background extends
                        // one space beyond the code on each side.
                        append(" ${text.substring(i + 1, end)} ")
                    }
                    i = end + 1
                }
            }
            // [label](url)
            rest.startsWith("[") -> {
                val close = text.indexOf(']', startIndex = i)
                val open = if (close >= 0) text.indexOf('(', startIndex = close) else -1
                // A link needs "(" directly after "]". For "[x](y)" the values are close=2, open=3
                // and endParen=5, giving label "x", url "y" and i=6. "[x] (y)" fails this check,
                // so "[" becomes literal.
                val endParen = if (open == close + 1) text.indexOf(')', startIndex = open) else -1
                if (endParen < 0) {
                    buffer.append('['); i++
                } else {
                    flushBuffer()
                    val label = text.substring(i + 1, close)
                    val url = text.substring(open + 1, endParen)
                    // pushLink and pop wrap only the label in the URL annotation, which is drawn
                    // underlined in the accent colour.
                    val linkIndex = pushLink(
                        LinkAnnotation.Url(
                            url = url,
                            styles = TextLinkStyles(
                                SpanStyle(color = accent, textDecoration = TextDecoration.Underline)
                            ),
                        )
                    )
                    append(label)
                    pop(linkIndex)
                    i = endParen + 1
                }
            }
            else -> {
                buffer.append(text[i]); i++
            }
        }
    }
    // Appends any literal text still buffered after the last span.
    flushBuffer()
}
