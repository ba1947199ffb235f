/*
 * Turns markdown text into a flat list of blocks, one line at a time, with no inline formatting.
 * Each line is tested in a fixed order: code fence, fenced content, blank line, rule, image,
 * heading, quote, bullet, numbered item, and finally a plain paragraph. The first test that
 * matches decides the block type. The only state carried between lines is whether the parser is
 * inside a fenced code block, plus the lines gathered for that block.
 */
package work.starlings.android.core

object CoreMarkdown {
    fun blocks(markdown: String): List<Block> {
        val output = mutableListOf<Block>()
        var code = mutableListOf<String>()
        var inCode = false

        // Splitting on "\r\n" before "\n" and "\r" makes a CRLF pair count as one break, so no
        // extra blank line appears.
        for (line in markdown.split("\r\n", "\n", "\r")) {
            val trimmed = line.trim()
            // Any text after the backticks, such as a language tag, is dropped.
            if (trimmed.startsWith("```")) {
                if (inCode) {
                    output += Block.Code(code.joinToString("\n"))
                    code = mutableListOf()
                    inCode = false
                } else {
                    inCode = true
                }
                continue
            }
            if (inCode) {
                // Fenced lines are kept untrimmed so their indentation survives.
                code += line
                continue
            }
            if (trimmed.isEmpty()) {
                // Each empty line adds its own Blank, so runs of blank lines are not merged.
                output += Block.Blank
            } else if (trimmed.length >= 3 && trimmed.all { it == '-' } ||
                trimmed.length >= 3 && trimmed.all { it == '*' } ||
                trimmed.length >= 3 && trimmed.all { it == '_' }
            ) {
                output += Block.Rule
            } else {
                image(trimmed)?.let {
                    output += it
                    continue
                }
                if (trimmed.startsWith("#")) {
                    val level = trimmed.takeWhile { it == '#' }.length
                    // "## Title" gives Heading("Title", 2), but "#Title" falls through to a
                    // paragraph. The level has no upper bound.
                    if (trimmed.drop(level).startsWith(" ")) {
                        output += Block.Heading(trimmed.drop(level).trim(), level)
                        continue
                    }
                }
                if (trimmed.startsWith("> ")) {
                    output += Block.Quote(trimmed.drop(2))
                } else if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                    output += Block.Bullet(trimmed.drop(2))
                } else {
                    ordered(trimmed)?.let {
                        output += it
                        continue
                    }
                    output += Block.Paragraph(trimmed)
                }
            }
        }
        // A fence that is never closed still yields its code at the end of the input.
        if (inCode) {
            output += Block.Code(code.joinToString("\n"))
        }
        return output
    }

    private fun image(line: String): Block.Image? {
        if (!line.startsWith("![") || !line.endsWith(")")) {
            return null
        }
        // The first "](" ends the alt text. An empty target such as "![a]()" is rejected.
        val separator = line.indexOf("](", startIndex = 2)
        if (separator < 0 || separator + 2 >= line.length) {
            return null
        }
        val alternate = line.substring(2, separator)
        val url = line.substring(separator + 2, line.length - 1).trim()
        val scheme = url.substringBefore(':', missingDelimiterValue = "").lowercase()
        return if (scheme == "http" || scheme == "https") Block.Image(alternate, url) else null
    }

    private fun ordered(line: String): Block.Ordered? {
        val number = line.takeWhile(Char::isDigit)
        if (number.isEmpty()) {
            return null
        }
        // A digit run too long for Int returns null, so the line becomes a paragraph.
        val parsed = number.toIntOrNull() ?: return null
        val remainder = line.drop(number.length)
        // "12. Buy" gives Ordered(12, "Buy"), while "12.Buy" does not match.
        return if (remainder.startsWith(". ")) {
            Block.Ordered(parsed, remainder.drop(2))
        } else {
            null
        }
    }

    sealed interface Block {
        data class Paragraph(val text: String) : Block
        data class Heading(val text: String, val level: Int) : Block
        data class Bullet(val text: String) : Block
        data class Ordered(val number: Int, val text: String) : Block
        data class Quote(val text: String) : Block
        data class Code(val text: String) : Block
        data class Image(val alt: String, val url: String) : Block
        data object Rule : Block
        data object Blank : Block
    }
}
