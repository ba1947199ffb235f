/*
 * Turns a display name into up to two uppercase initials: make strips parentheticals, splits with
 * the local predicate-based split, drops empty words, then takes each word's first grapheme.
 */
package work.starlings.android

/** Builds up to two initials from a display name, ignoring parenthesised parts. */
object ParticipantInitials {
    /**
     * Matches "(" through the next ")", or to the end if unclosed, so "Ada (guest" keeps only
     * "Ada".
     */
    private val parenthetical = Regex("\\([^)]*(\\)|\$)")

    fun make(name: String): String {
        // Example: "Ada (guest) Lovelace" becomes "Ada   Lovelace", splits into Ada, "", "",
        // Lovelace, filters to two words, and gives "AL".
        val words = name
            .replace(parenthetical, " ")
            .split { it.isWhitespace() || Character.isSpaceChar(it) }
            .filter { it.isNotEmpty() }
            .take(2)
        val initials = words.map { word -> firstGrapheme(word) }
        if (initials.isEmpty()) return "?"
        return initials.joinToString("").uppercase()
    }

    private fun firstGrapheme(word: String): String {
        val spec = java.text.BreakIterator.getCharacterInstance()
        spec.setText(word)
        val end = spec.next()
        return word.substring(0, if (end == java.text.BreakIterator.DONE) word.length else end)
    }

    // Splits on every separator char, keeping empty parts between adjacent separators.
    private fun String.split(separator: (Char) -> Boolean): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        for (c in this) {
            if (separator(c)) {
                parts.add(current.toString())
                current.clear()
            } else {
                current.append(c)
            }
        }
        parts.add(current.toString())
        return parts
    }
}
