/*
 * Fixed status words, each pairing a lowercase wire string with the display title that stands for
 * it.
 */
package work.starlings.android

enum class MineWhenWord(
  val wire: String,
  val title: String,
) {
  OVERDUE("overdue", "Overdue"),
  TODAY("today", "Today"),
  UNDATED("undated", "No date"),
  UNFILED("unfiled", "Unfiled"),
  DOING("doing", "In progress"),
  REVIEW("review", "In review"),
  BLOCKED("blocked", "Blocked"),
}
