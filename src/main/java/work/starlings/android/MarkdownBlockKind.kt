package work.starlings.android

/**
 * Being sealed, a when over these kinds must cover every case.
 */
sealed interface MarkdownBlockKind {
  data object Paragraph : MarkdownBlockKind
  data object Quote : MarkdownBlockKind
  /** A bullet item at [level]. */
  data class Bullet(val level: Int) : MarkdownBlockKind
  /** An ordered item at [level]; [number] is the number it carries. */
  data class Ordered(val level: Int, val number: Int) : MarkdownBlockKind
  /**
   * No range is enforced on the level here.
   */
  data class Heading(val level: Int) : MarkdownBlockKind
  /** A code block holding [text] as it is. */
  data class Code(val text: String) : MarkdownBlockKind
}
