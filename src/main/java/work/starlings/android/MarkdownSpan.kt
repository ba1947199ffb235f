package work.starlings.android

/**
 * The style flags are independent, so one span can be bold and italic together.
 */
data class MarkdownSpan(
  val text: String,
  val bold: Boolean = false,
  val italic: Boolean = false,
  val strike: Boolean = false,
  val code: Boolean = false,
  val link: String? = null,
  /** The mention this span stands for, if any. */
  val mention: String? = null,
)
