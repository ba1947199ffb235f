package work.starlings.android

/** One mention inside a text: which email is called out, and where, as grapheme offsets. */
data class MentionRange(
  val range: IntRange,
  val email: String,
)
