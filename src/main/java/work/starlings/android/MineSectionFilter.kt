package work.starlings.android

/**
 * section is looked up by wire name, so changing a wire here can drop its WorkSection match.
 */
enum class MineSectionFilter(
  val wire: String,
  val title: String,
) {
  ALL("all", "All open"),
  FOCUS("focus", "Focus"),
  INBOX("inbox", "Unfiled"),
  LATE("late", "Late"),
  TODAY("today", "Today"),
  SOON("soon", "Soon"),
  UNDATED("undated", "Undated"),
  ;

  /** The [WorkSection] with the same wire name, or null when there is none. */
  val section: WorkSection?
    get() = WorkSection.entries.find { it.wire == wire }
}
