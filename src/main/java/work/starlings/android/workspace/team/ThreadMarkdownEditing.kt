/*
 * Rewrites composer text for one markdown shortcut and returns the new text with the selection to
 * show. apply first orders and clamps the selection, then picks a helper by action. Inline styles
 * wrap or unwrap the selection, links and code blocks insert a template, and list and quote
 * actions rewrite whole lines. Every helper splices its result in through replace and reports
 * offsets into the new text.
 */
package work.starlings.android.workspace.team

import kotlin.math.max
import kotlin.math.min

/**
 * Markdown shortcut edits for the message composer: each action rewrites the
 * draft text and returns the selection to show afterwards.
 */
object ThreadMarkdownEditing {
    /**
     * start and end are offsets into the edited text; equal values mean a bare caret.
     */
    data class Edit(val text: String, val start: Int, val end: Int)

    /** Placeholder words inserted by empty bold/italic edits. */
    data class Placeholders(val bold: String = "bold text", val italic: String = "italic text")

    fun apply(
        action: FormatAction,
        text: String,
        start: Int,
        end: Int,
        placeholders: Placeholders = Placeholders(),
    ): Edit {
        /**
         * Reversed or out-of-range selections are normalised: start 9, end 3 on a 5-char text
         * gives lo 3, hi 5.
         */
        val lo = min(start, end).coerceIn(0, text.length)
        val hi = max(start, end).coerceIn(0, text.length)
        return when (action) {
            FormatAction.BOLD -> wrap("**", "**", placeholders.bold, text, lo, hi)
            FormatAction.ITALIC -> wrap("*", "*", placeholders.italic, text, lo, hi)
            FormatAction.STRIKETHROUGH -> wrap("~~", "~~", "strikethrough", text, lo, hi)
            FormatAction.INLINE_CODE -> wrap("`", "`", "code", text, lo, hi)
            FormatAction.LINK -> link(text, lo, hi)
            FormatAction.BULLETED_LIST -> listLines(ordered = false, text, lo, hi)
            FormatAction.NUMBERED_LIST -> listLines(ordered = true, text, lo, hi)
            FormatAction.QUOTE -> prefixLines("> ", text, lo, hi)
            FormatAction.CODE_BLOCK -> codeBlock(text, lo, hi)
        }
    }

    /**
     * The range is inclusive, so an empty range start until start (last = start - 1) inserts at
     * start without removing anything.
     */
    private fun replace(text: String, range: IntRange, with: String): String =
        text.substring(0, range.first) + with + text.substring(range.last + 1)

    private fun wrap(
        prefix: String,
        suffix: String,
        placeholder: String,
        text: String,
        start: Int,
        end: Int,
    ): Edit {
        val selected = text.substring(start, end)
        // For italic, the run of asterisks before the selection must be odd: selecting x in **x**
        // sees two stars and wraps again, while ***x*** sees three and unwraps.
        val alreadyWrapped = end > start &&
            start >= prefix.length &&
            end + suffix.length <= text.length &&
            text.substring(start - prefix.length, start) == prefix &&
            text.substring(end, end + suffix.length) == suffix &&
            (prefix != "*" || text.substring(0, start).takeLastWhile { it == '*' }.length % 2 == 1)
        // Unwrapping keeps the bare text selected where the opening marker used to be.
        if (alreadyWrapped) {// toggle off: unwrap the selection in place
            val outerStart = start - prefix.length
            val out = replace(text, outerStart until end + suffix.length, selected)
            return Edit(out, outerStart, outerStart + selected.length)
        }
        // On "hi" with the caret at 2, bold gives "hi**bold text**" with 4..13 selected, so typing
        // replaces the placeholder.
        val inner = selected.ifEmpty { placeholder }
        val out = replace(text, start until end, prefix + inner + suffix)
        val selectionStart = start + prefix.length
        return Edit(out, selectionStart, selectionStart + inner.length)
    }

    private fun link(text: String, start: Int, end: Int): Edit {
        val label = if (end > start) text.substring(start, end) else "link text"
        val url = "https://example.com"
        val insertion = "[$label]($url)"
        val out = replace(text, start until end, insertion)
        val urlStart = start + "[$label](".length
        return Edit(out, urlStart, urlStart + url.length)
    }

    /** Range of the full lines covering [start, end); an empty selection gives the caret's line. */
    private fun lineBounds(text: String, start: Int, end: Int): IntRange {
        var lineStart = min(start, text.length)
        // For a selection, end - 1 keeps a selection that stops just after a newline from pulling
        // in the following line.
        var lineEnd = if (end == start) lineStart else min(end - 1, text.length)
        while (lineStart > 0 && text[lineStart - 1] != '\n') lineStart--
        while (lineEnd < text.length && text[lineEnd] != '\n') lineEnd++
        return lineStart until if (lineEnd < text.length) lineEnd + 1 else lineEnd
    }

    /** Prefixes (or, when every line already has it, strips) [marker] per line. */
    private fun prefixLines(marker: String, text: String, start: Int, end: Int): Edit {
        val bounds = lineBounds(text, start, end)
        val block = text.substring(bounds)
        // The bounds include the line's trailing newline, so the split ends with an empty entry
        // that joinToString turns back into that newline.
        val lines = block.split("\n").toMutableList()
        // A caret on a blank line has no content to prefix, so the line becomes the bare marker.
        val cursorOnEmpty = end == start && lines.first().isEmpty()
        val contentLineIndices = lines.indices.filter { lines[it].isNotEmpty() }
        // The marker is stripped only when every non-blank line has it; any unmarked line makes
        // the action add it instead.
        val allPrefixed = contentLineIndices.isNotEmpty() &&
            contentLineIndices.all { lines[it].startsWith(marker) }
        if (cursorOnEmpty) {
            lines[0] = marker
        } else {
            for (i in contentLineIndices) {
                lines[i] = if (allPrefixed) lines[i].removePrefix(marker) else marker + lines[i]
            }
        }
        val newBlock = lines.joinToString("\n")
        val out = replace(text, bounds, newBlock)
        return if (end == start) {
            // The caret moves with the text by the marker length, but never back past the start of
            // its line.
            val caret = max(bounds.first, start + if (allPrefixed) -marker.length else marker.length)
            Edit(out, caret, caret)
        } else {
            Edit(out, bounds.first, bounds.first + newBlock.length)
        }
    }

    /**
     * Bullets are -, * or + followed by a space; numbered items are digits, then . or ), then a
     * space.
     */
    private val bullet = Regex("""^[\-*+] """)
    private val ordered = Regex("""^\d+[.)] """)

    private fun bulletPrefix(line: String): String? = bullet.find(line)?.value
    private fun orderedPrefix(line: String): String? = ordered.find(line)?.value

    /** Toggles a bulleted/numbered list over the caret's lines. */
    private fun listLines(ordered: Boolean, text: String, start: Int, end: Int): Edit {
        val bounds = lineBounds(text, start, end)
        val block = text.substring(bounds)
        val lines = block.split("\n").toMutableList()
        val cursorOnEmpty = end == start && lines.first().isEmpty()
        val contentLineIndices = lines.indices.filter { lines[it].isNotEmpty() }
        fun itemPrefix(line: String): String? = if (ordered) orderedPrefix(line) else bulletPrefix(line)
        val allListed = contentLineIndices.isNotEmpty() &&
            contentLineIndices.all { itemPrefix(lines[it]) != null }
        val marker = if (ordered) "1. " else "- "
        if (cursorOnEmpty) {
            lines[0] = marker
        } else {
            // n counts only non-blank lines, so "a", "", "b" become "1. a", "", "2. b".
            for ((n, i) in contentLineIndices.withIndex()) {
                lines[i] = if (allListed) {
                    itemPrefix(lines[i])?.let { lines[i].substring(it.length) } ?: lines[i]
                } else {
                    // Any existing list prefix of either kind is replaced, so "- a" turned
                    // numbered becomes "1. a" rather than "1. - a".
                    val strip = bulletPrefix(lines[i]) ?: orderedPrefix(lines[i])
                    val body = strip?.let { lines[i].substring(it.length) } ?: lines[i]
                    val item = if (ordered) "${n + 1}. " else "- "
                    item + body
                }
            }
        }
        val newBlock = lines.joinToString("\n")
        val out = replace(text, bounds, newBlock)
        // A multi-character selection ends up covering the whole rewritten block.
        if (end > start) return Edit(out, bounds.first, bounds.first + newBlock.length)
        val caretOffset = max(0, start - bounds.first)
        val caretLine = text.substring(bounds.first, bounds.first + caretOffset).count { it == '\n' }
        // The prefix is measured on the line as it was before editing.
        val sourceLine = block.split("\n")[caretLine]
        val sourcePrefixLength = (bulletPrefix(sourceLine) ?: orderedPrefix(sourceLine))?.length ?: 0
        val caret = when {
            cursorOnEmpty -> start + marker.length
            // Removing the list prefix shifts the caret left by that prefix's length.
            allListed -> max(bounds.first, start - sourcePrefixLength)
            // A caret inside the old prefix lands after the new marker. Otherwise it shifts by the
            // length difference: caret 4 in "- item" made numbered moves to 5 in "1. item".
            caretOffset <= sourcePrefixLength -> bounds.first + marker.length
            else -> start + marker.length - sourcePrefixLength
        }
        return Edit(out, caret, caret)
    }

    private fun codeBlock(text: String, start: Int, end: Int): Edit {
        val selected = if (end > start) text.substring(start, end) else "code"
        val fence = "```"
        val insertion = "$fence\n$selected\n$fence"
        val out = replace(text, start until end, insertion)
        // The selection skips the opening fence and its newline: an empty caret at 0 gives
        // "```\ncode\n```" with 4..8 selected.
        val selectionStart = start + fence.length + 1
        return Edit(out, selectionStart, selectionStart + selected.length)
    }
}
