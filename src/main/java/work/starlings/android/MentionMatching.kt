package work.starlings.android

/**
 * Finds @mentions of candidate emails in text: lowercase both sides, whole-word match a person's
 * local part or full address, keep overlapping matches by length.
 * All ranges here are whole grapheme clusters, so a range never splits an emoji.
 */
object MentionMatching {
  /** Which of [candidates] are addressed in [text], in the order of [candidates], without duplicates. */
  fun mentions(
    text: String,
    candidates: List<String>,
  ): List<String> {
    val lower = text.lowercase()
    val chars = lower.graphemes()
    val found = mutableSetOf<String>()
    val out = mutableListOf<String>()
    for (email in candidates) {
      val key = email.lowercase()
      // Candidates that differ only in case count once; the first spelling in the list is the one
      // returned.
      if (key.isEmpty() || key in found) continue
      // A candidate counts if either "@local" or "@local@domain" appears as a whole word.
      if (chars.ranges(localPart(key)).isEmpty() && chars.ranges(key).isEmpty()) continue
      found += key
      out += email
    }
    return out
  }

  /**
   * Every mention span in [text], longest mention first, a shorter one never cutting a longer one
   * in half. Ranges are grapheme offsets, sorted left to right.
   */
  fun highlightRanges(
    text: String,
    candidates: List<String>,
  ): List<MentionRange> {
    val lower = text.lowercase()
    val chars = lower.graphemes()
    // When lowercasing changes the grapheme count, offsets in the lowercased text would not map
    // onto the original text, so nothing is highlighted.
    if (chars.size != text.graphemes().size) return emptyList()
    val found = mutableListOf<MentionRange>()
    for (email in candidates) {
      val key = email.lowercase()
      if (key.isEmpty()) continue
      // linkedSetOf collapses the two needles when the key has no '@', so the same spans are not
      // added twice.
      for (needle in linkedSetOf(localPart(key), key)) {
        if (needle.isEmpty()) continue
        for (candidate in chars.ranges(needle)) found += MentionRange(candidate, email)
      }
    }
    // First by length, so a longer mention claims the area first and a shorter, overlapping mention
    // underneath it is skipped.
    val keep = mutableListOf<MentionRange>()
    // Equal lengths are broken by the leftmost start, so the earlier match wins a tie.
    for (candidate in found.sortedWith(compareByDescending<MentionRange> { it.range.count() }.thenBy { it.range.first })) {
      // Inclusive ranges overlap when each one starts no later than the other ends.
      if (keep.none { it.range.first <= candidate.range.last && candidate.range.first <= it.range.last }) keep += candidate
    }
    return keep.sortedBy { it.range.first }
  }

  private fun String.graphemes(): List<String> = graphemes(this)

  fun localPart(email: String): String {
    return email.substringBefore('@')
  }

  /**
   * Every place `@needle` occurs with whole-word boundaries: the graphemes on either side of the
   * match must not continue a handle.
   */
  private fun List<String>.ranges(needle: String): List<IntRange> {
    if (needle.isEmpty()) return emptyList()
    val target = "@$needle".graphemes()
    val out = mutableListOf<IntRange>()
    var index = 0
    while (index + target.size <= size) {
      if (subList(index, index + target.size) == target) {
        // The last code point of the preceding grapheme is the one that touches the match.
        val before = index == 0 || !isHandleCodePoint(this[index - 1].let { it.codePointBefore(it.length) })
        val end = index + target.size
        val after = end >= size || !isHandleCodePoint(this[end].codePointAt(0))
        if (before && after) {
          out += index until end
          // Scanning resumes after the match, so matches of one needle never overlap.
          index = end
          continue
        }
      }
      index++
    }
    return out
  }

  /**
   * Anything that could continue a handle on either side of a mention: a letter, a mark, a digit
   * or number, or one of `.`, `_`, `+`, `-`.
   */
  private fun isHandleCodePoint(code: Int): Boolean {
    val type = Character.getType(code)
    // Character's general categories from UPPERCASE_LETTER to OTHER_NUMBER are contiguous and
    // cover letters, marks and numbers.
    if (type in Character.UPPERCASE_LETTER.toInt()..Character.OTHER_NUMBER.toInt()) return true
    return when (code) {
      '.'.code, '_'.code, '+'.code, '-'.code -> true
      else -> false
    }
  }
}
