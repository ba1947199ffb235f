/*
 * Turns a restricted Markdown dialect into a flat list of MarkdownBlock values, each carrying
 * inline MarkdownSpan runs, and offers helpers built on that parse. parse walks the text line by
 * line, picks a block kind for each line and gathers loose lines into paragraphs. It hands each
 * block's text to spans, which recursively splits a cluster list into styled runs for code,
 * strike, links, emphasis and bare URLs. Both kinds of link target pass through safeURL before
 * they are kept. highlightingMentions post-processes parsed blocks, while plainText and
 * firstPreviewableLink reparse the raw text themselves; the object keeps no state between calls.
 */
package work.starlings.android

import java.net.URI

object ThreadMarkdown {
    /**
     * Parses supported Markdown into whitelisted blocks and styled spans.
     *
     * @param text Raw plaintext Markdown (CRLF normalized to LF).
     * @return Block sequence; unsupported HTML remains literal inline text.
     */
    fun parse(text: String): List<MarkdownBlock> {
        // CRLF is folded first so no line keeps a trailing carriage return; a lone CR stays inside
        // its line.
        val lines = text.replace("\r\n", "\n").split("\n")
        val result = mutableListOf<MarkdownBlock>()
        // Holds the trimmed lines of the paragraph being built. A block line, a blank line or the
        // end of input flushes it, so consecutive plain lines join with "\n" into one Paragraph.
        val paragraph = mutableListOf<String>()
        var index = 0
        fun flushParagraph() {
            if (paragraph.isEmpty()) return
            result.add(
                MarkdownBlock(
                    MarkdownBlockKind.Paragraph,
                    spans(paragraph.joinToString("\n")),
                ),
            )
            paragraph.clear()
        }
        while (index < lines.size) {
            val line = lines[index]
            val trimmed = line.trimSpaces()
            // Branch order matters: a fence wins over everything, and "# x" becomes a heading
            // before the bullet or ordered tests see it. Only lines that no branch claims reach
            // the paragraph.
            when {
                trimmed.startsWith("```") || trimmed.startsWith("~~~") -> {
                    flushParagraph()
                    // The closer must start with the same three characters, so a ``` block is not
                    // ended by ~~~. Any text after the opening fence on its line is discarded.
                    val fence = trimmed.substring(0, 3)
                    val code = mutableListOf<String>()
                    index++
                    while (index < lines.size) {
                        if (lines[index].trimSpaces().startsWith(fence)) break
                        // Code lines are kept untrimmed and get no inline parsing.
                        code.add(lines[index])
                        index++
                    }
                    // An unclosed fence has consumed every remaining line; only a closer that was
                    // found is skipped.
                    if (index < lines.size) {
                        index++
                    }
                    result.add(
                        MarkdownBlock(
                            MarkdownBlockKind.Code(code.joinToString("\n")),
                            emptyList(),
                        ),
                    )
                }
                trimmed.isEmpty() -> {
                    flushParagraph()
                    index++
                }
                heading(trimmed) != null -> {
                    flushParagraph()
                    // heading has no side effects, so this second call yields the same pair the
                    // guard tested and the early return is not taken.
                    val parsedHeading = heading(trimmed) ?: return result
                    result.add(
                        MarkdownBlock(
                            MarkdownBlockKind.Heading(parsedHeading.first),
                            spans(parsedHeading.second),
                        ),
                    )
                    index++
                }
                // Each ">" line becomes its own Quote block. Only the first ">" is removed, so ">>
                // x" keeps one ">" in its text.
                trimmed.startsWith(">") -> {
                    flushParagraph()
                    result.add(
                        MarkdownBlock(
                            MarkdownBlockKind.Quote,
                            spans(trimmed.substring(1).trimSpaces()),
                        ),
                    )
                    index++
                }
                // bullet and ordered get the untrimmed line because they derive the nesting level
                // from its leading whitespace.
                bullet(line) != null -> {
                    flushParagraph()
                    val parsedBullet = bullet(line) ?: return result
                    result.add(
                        MarkdownBlock(
                            MarkdownBlockKind.Bullet(parsedBullet.first),
                            spans(parsedBullet.second),
                        ),
                    )
                    index++
                }
                ordered(line) != null -> {
                    flushParagraph()
                    val item = ordered(line) ?: return result
                    result.add(
                        MarkdownBlock(
                            MarkdownBlockKind.Ordered(item.level, item.number),
                            spans(item.text),
                        ),
                    )
                    index++
                }
                else -> {
                    // Lines are stored trimmed, so indentation inside a paragraph is lost.
                    paragraph.add(trimmed)
                    index++
                }
            }
        }
        // Emits a paragraph left open when the input ends without a blank line.
        flushParagraph()
        return result
    }

    /**
     * Splits plain spans around the ranges that mention one of the given addresses.
     *
     * @param blocks Parsed Markdown blocks.
     * @param mentionedEmails Addresses whose mentions are highlighted.
     * @return Blocks with mention, link and code spans left unchanged.
     */
    fun highlightingMentions(
        blocks: List<MarkdownBlock>,
        mentionedEmails: List<String>,
    ): List<MarkdownBlock> {
        // With no addresses the same list instance is returned.
        if (mentionedEmails.isEmpty()) return blocks
        return blocks.map { block ->
            block.copy(
                spans = block.spans.flatMap { span ->
                    if (span.mention != null || span.link != null || span.code) return@flatMap listOf(span)
                    split(span, mentionedEmails)
                },
            )
        }
    }

    private fun split(
        span: MarkdownSpan,
        emails: List<String>,
    ): List<MarkdownSpan> {
        // Ranges are read as inclusive indices into age, the span's cluster list, in the order
        // returned. Example: "hi @ann there" with range 3..6 yields "hi ", "@ann" tagged with the
        // email, and " there", all keeping the original styles.
        val matches = MentionMatching.highlightRanges(span.text, emails)
        if (matches.isEmpty()) return listOf(span)
        val age = graphemes(span.text)
        val result = mutableListOf<MarkdownSpan>()
        var start = 0
        matches.forEach { match ->
            if (match.range.first > start) {
                result.add(span.copy(text = age.subList(start, match.range.first).joinToString("")))
            }
            result.add(
                span.copy(
                    text = age.subList(match.range.first, match.range.last + 1).joinToString(""),
                    mention = match.email,
                ),
            )
            // Text between matches is emitted as untagged spans; the rest after the last match is
            // added below.
            start = match.range.last + 1
        }
        if (start < age.size) {
            result.add(span.copy(text = age.subList(start, age.size).joinToString("")))
        }
        return result
    }

    private data class OrderedItem(val level: Int, val number: Int, val text: String)

    /**
     * Example: "## Title" gives 2 to "Title", while "####### x" (seven marks) and "#x" give null.
     * Levels 4 to 6 are reported as 3.
     */
    private fun heading(trimmed: String): Pair<Int, String>? {
        var marker = 0
        while (marker < trimmed.length && trimmed[marker] == '#') marker++
        if (marker == 0 || marker > 6) return null
        val remainder = trimmed.substring(marker)
        if (!remainder.startsWith(" ")) return null
        return minOf(marker, 3) to remainder.trimSpaces()
    }

    private fun bullet(line: String): Pair<Int, String>? {
        val level = indentLevel(line)
        val trimmed = line.trimSpaces()
        val first = trimmed.firstOrNull() ?: return null
        if (first != '-' && first != '*' && first != '+') return null
        // Rejects a marker whose first cluster holds more than one char, such as "-" followed by a
        // combining mark.
        if (graphemes(trimmed).first().length != 1) return null
        val remainder = trimmed.substring(1)
        if (!remainder.startsWith(" ")) return null
        // Example: "    - item" gives level 2 and text "item".
        return level to remainder.trimSpaces()
    }

    private fun ordered(line: String): OrderedItem? {
        val level = indentLevel(line)
        val trimmed = line.trimSpaces()
        val clusters = graphemes(trimmed)
        val numberText = StringBuilder()
        var offset = 0
        // At most nine clusters are read, so the largest accepted value, 999999999, still fits an
        // Int for toInt. Clusters from other Unicode number categories are collected here but then
        // fail the next check.
        while (offset < clusters.size && clusters[offset].isNumber() && offset < 9) {
            numberText.append(clusters[offset])
            offset++
        }
        if (numberText.isEmpty() || numberText.any { it !in '0'..'9' }) return null
        val number = numberText.toString().toInt()
        // Example: "12) item" gives number 12 and text "item". "12.item" and "12.\titem" fail,
        // because exactly one ASCII space must follow the delimiter.
        if (offset >= clusters.size || clusters[offset] !in listOf(".", ")")) return null
        offset++
        if (offset >= clusters.size || clusters[offset] != " ") return null
        return OrderedItem(level, number, clusters.subList(offset, clusters.size).joinToString("").trimSpaces())
    }

    /**
     * These are the characters a backslash may escape; a backslash before any other cluster stays
     * literal.
     */
    private const val MARKERS = "\\`*_~[]()#>-+.!"

    /**
     * Every span starts unstyled; inline adds styles by copying base as it recurses.
     */
    fun spans(text: String): List<MarkdownSpan> =
        inline(
            characters = graphemes(text),
            base = MarkdownSpan(
                text = "",
                bold = false,
                italic = false,
                strike = false,
                code = false,
                link = null,
                mention = null,
            ),
        )

    /**
     * end is the exclusive cluster index where the URL stops; display is the text as written.
     */
    private data class Autolink(val url: String, val display: String, val end: Int)

    /**
     * At each position the scan tries, in order, an escape, a code run, a strike run, a bracket
     * link, emphasis and a bare URL. Plain clusters gather in ordinary and are flushed before any
     * styled output, so the text order is kept. Strike, link and emphasis contents are parsed
     * again with an extended base, so styles nest, while code runs stay literal.
     */
    private fun inline(
        characters: List<String>,
        base: MarkdownSpan,
    ): List<MarkdownSpan> {
        val output = mutableListOf<MarkdownSpan>()
        val ordinary = StringBuilder()

        fun flush() {
            if (ordinary.isEmpty()) return
            output.add(base.copy(text = ordinary.toString()))
            ordinary.clear()
        }

        var index = 0
        while (index < characters.size) {
            val now = characters[index]
            // An escaped marker is appended literally and skipped, so "\*" cannot open emphasis.
            if (now == "\\" && index + 1 < characters.size && characters[index + 1].isMarker()) {
                ordinary.append(characters[index + 1])
                index += 2
                continue
            }
            // An unmatched backtick falls through and ends up as plain text.
            if (now == "`") {
                val end = firstIndex("`", characters, index + 1)
                if (end != null) {
                    flush()
                    output.add(base.copy(text = characters.subList(index + 1, end).joinToString(""), code = true))
                    index = end + 1
                    continue
                }
            }
            // Only a doubled tilde opens strike, and the closer must also be two tildes.
            if (now == "~" && index + 1 < characters.size && characters[index + 1] == "~") {
                val end = closingEmphasis(characters, "~", 2, index + 2, index)
                if (end != null) {
                    flush()
                    output += inline(
                        characters.subList(index + 2, end),
                        base.copy(strike = true),
                    )
                    index = end + 2
                    continue
                }
            }
            if (now == "[") {
                val label = closingBracket(characters, index)
                if (label != null && label + 1 < characters.size && characters[label + 1] == "(") {
                    // The destination ends at the first ")", so a target that contains a
                    // parenthesis is cut there. If safeURL rejects it, the "[" is kept as ordinary
                    // text and the scan resumes right after it.
                    val destinationClose = firstIndex(")", characters, label + 2)
                    val destination = destinationClose?.let {
                        safeURL(
                            characters.subList(label + 2, it).joinToString("").trimSpaces(),
                        )
                    }
                    if (destinationClose != null && destination != null) {
                        flush()
                        output += inline(
                            characters.subList(index + 1, label),
                            base.copy(link = destination),
                        )
                        index = destinationClose + 1
                        continue
                    }
                }
            }
            if (now == "*" || now == "_") {
                var width = 1
                // Counts a run of up to three identical markers, so "***" gives width 3.
                while (width < 3 && index + width < characters.size && characters[index + width] == now) {
                    width++
                }
                var matched = false
                // The widest closer is tried first. For "**a**" width 2 matches and gives bold.
                // For "**a*" the width-2 search fails, and width 1 pairs the second "*" with the
                // last one, giving the italic text "*a".
                for (candidateWidth in width downTo 1) {
                    val close = closingEmphasis(characters, now, candidateWidth, index + candidateWidth, index)
                    if (close != null) {
                        flush()
                        val style = when {
                            candidateWidth >= 3 -> base.copy(bold = true, italic = true)
                            candidateWidth == 2 -> base.copy(bold = true)
                            else -> base.copy(italic = true)
                        }
                        output += inline(characters.subList(index + candidateWidth, close), style)
                        // Skips the closing run, which has the same width as the opener.
                        index = close + candidateWidth
                        matched = true
                        break
                    }
                }
                if (matched) continue
            }
            // Reached for every cluster not consumed above, including an unmatched marker.
            val link = autolink(characters, index)
            if (link != null) {
                flush()
                output.add(base.copy(text = link.display, link = link.url))
                index = link.end
                continue
            }
            ordinary.append(now)
            index++
        }
        flush()
        return output
    }

    private fun String.isMarker(): Boolean = length == 1 && MARKERS.contains(this[0])

    private fun firstIndex(needle: String, characters: List<String>, from: Int): Int? =
        (from until characters.size).firstOrNull { characters[it] == needle }

    /**
     * The scan starts at the opening "[", so depth becomes 1 there; for nested pairs such as "[a
     * [b] c]" the outer "]" is returned.
     */
    private fun closingBracket(characters: List<String>, from: Int): Int? {
        var depth = 0
        for (index in from until characters.size) {
            if (characters[index] == "[") depth++
            if (characters[index] == "]") {
                depth--
                if (depth == 0) return index
            }
        }
        return null
    }

    /**
     * Finds the first run of width markers that can close emphasis. The opener must not be
     * followed by whitespace, and an underscore opener must not follow a word character. The
     * content must be non-empty and the closer must not follow whitespace. Example: in
     * "snake_case_name" each "_" follows a letter, so no emphasis opens.
     */
    private fun closingEmphasis(
        characters: List<String>,
        marker: String,
        width: Int,
        from: Int,
        opener: Int,
    ): Int? {
        if (from >= characters.size || characters[from].isWhitespace()) return null
        if (marker == "_" && opener > 0 && characters[opener - 1].isWordCharacter()) return null
        var index = from
        while (index + width <= characters.size) {
            // Asterisk closers ignore the next character, so in "*a*b" the "a" becomes italic,
            // while an underscore closer directly followed by a word character is passed over.
            if ((0 until width).all { characters[index + it] == marker } &&
                index > from &&
                !characters[index - 1].isWhitespace() &&
                (
                    index + width >= characters.size ||
                        !characters[index + width].isWordCharacter() ||
                        marker != "_"
                    )
            ) {
                return index
            }
            index++
        }
        return null
    }

    /**
     * Letters and any Unicode number category count; underscore and punctuation do not.
     */
    private fun String.isWordCharacter(): Boolean {
        val code = codePointAt(0)
        return Character.isLetter(code) || Character.isAlphabetic(code) || isNumber()
    }

    private fun autolink(characters: List<String>, start: Int): Autolink? {
        if (start > 0 && characters[start - 1].isWordCharacter()) return null
        val scheme = when {
            matches(characters, start, "https://") || matches(characters, start, "http://") -> ""
            matches(characters, start, "www.") -> "https://"
            else -> return null
        }
        var end = start
        while (end < characters.size) {
            val cluster = characters[end]
            // The scan stops at whitespace or at any of these quote, backtick and angle
            // characters.
            if (cluster.isWhitespace() || cluster.isOneOf("<>\"'`")) break
            end++
        }
        // Trailing punctuation is dropped; a closing parenthesis only when it is unbalanced.
        while (end > start) {
            val last = characters[end - 1]
            if (last.isOneOf(".,;:!?]}'\"")) {
                end--
                continue
            }
            if (last == ")") {
                val parentheses = characters.subList(start, end)
                if (parentheses.count { it == "(" } < parentheses.count { it == ")" }) {
                    end--
                    continue
                }
            }
            break
        }
        val display = characters.subList(start, end)
        if (display.size <= if (scheme.isEmpty()) 8 else 4) return null
        val candidate = display.joinToString("")
        return safeURL(scheme + candidate)?.let {
            Autolink(
                url = it,
                display = candidate,
                end = end,
            )
        }
    }

    private fun matches(characters: List<String>, start: Int, expected: String): Boolean {
        // Guards the index range. Each cluster is lowercased before comparing, so expected must be
        // lowercase.
        if (start + expected.length > characters.size) return false
        return expected.indices.all {
            characters[start + it].lowercase() == expected[it].toString()
        }
    }

    /**
     * URL whitelist check.
     *
     * @param target Candidate URL.
     * @return [target] when it has an allowed scheme, contains no whitespace and parses as a URI, otherwise null.
     */
    fun safeURL(target: String): String? {
        val clusters = graphemes(target)
        // The length limit and the whitespace test count clusters, not chars.
        if (clusters.isEmpty() || clusters.size > 2_048 || clusters.any { it.isWhitespace() }) return null
        val lower = target.lowercase()
        val allowed = lower.startsWith("https://") || lower.startsWith("http://") || lower.startsWith("mailto:")
        if (!allowed) return null
        // URI throws on malformed syntax, and runCatching turns that into null; the target is
        // returned with its original casing.
        return runCatching { URI(target); target }.getOrNull()
    }

    private fun String.isOneOf(set: String): Boolean = length == 1 && set.contains(this[0])

    private fun String.trimSpaces(): String {
        fun shouldTrim(value: Char): Boolean =
            value == ' ' || value == '\t' || Character.getType(value) == Character.SPACE_SEPARATOR.toInt()
        return trim { shouldTrim(it) }
    }

    /**
     * Example: four spaces or two tabs give level 2, and "\t " gives 1 (three columns halved,
     * rounded down). Anything deeper is capped at 2.
     */
    private fun indentLevel(line: String): Int {
        var indent = 0
        line.forEach {
            when (it) {
                ' ' -> indent++
                '\t' -> indent += 2
                else -> return minOf(2, indent / 2)
            }
        }
        return minOf(2, indent / 2)
    }

    /**
     * Only the first code point of a cluster is checked.
     */
    private fun String.isWhitespace(): Boolean {
        val code = codePointAt(0)
        return Character.isWhitespace(code) || Character.isSpaceChar(code) || code == 0x85
    }

    /**
     * Only the first code point is checked, so a digit followed by a combining mark still counts.
     */
    private fun String.isNumber(): Boolean = when (Character.getType(codePointAt(0))) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(),
        Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt(),
        -> true
        else -> false
    }

    /**
     * Plain rendering.
     *
     * @return Emphasis-free text lines; bullets and numbers keep a marker, code blocks their raw text.
     */
    fun plainText(text: String): String =
        parse(text).joinToString("\n") { block ->
            val inline = block.spans.joinToString("") { it.text }
            // Headings, quotes and paragraphs yield their bare text. Ordered items show their
            // number but not their level, and link spans show only their label.
            when (val kind = block.kind) {
                is MarkdownBlockKind.Bullet -> "• $inline"
                is MarkdownBlockKind.Ordered -> "${kind.number}. $inline"
                is MarkdownBlockKind.Code -> kind.text
                else -> inline
            }
        }

    /**
     * First link suitable for a preview card.
     *
     * @return First HTTPS span target outside code, or null.
     */
    fun firstPreviewableLink(text: String): String? =
        parse(text).asSequence()
            .filterNot { it.kind is MarkdownBlockKind.Code }
            .flatMap { it.spans.asSequence() }
            .mapNotNull { span -> span.link?.takeIf { it.startsWith("https://") } }
            .firstOrNull()
}
