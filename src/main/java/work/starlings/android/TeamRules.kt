/*
 * Splits text into user-perceived characters with the default-locale character BreakIterator,
 * taking the substring between each pair of consecutive boundaries.
 */
package work.starlings.android

import java.text.BreakIterator

fun graphemes(text: String): List<String> {
    // Empty input returns early without creating an iterator.
    if (text.isEmpty()) return emptyList()
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    val result = mutableListOf<String>()
    var start = iterator.first()
    var end = iterator.next()
    while (end != BreakIterator.DONE) {
        result.add(text.substring(start, end))
        start = end
        end = iterator.next()
    }
    return result
}
