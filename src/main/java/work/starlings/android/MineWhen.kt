package work.starlings.android

/**
 * When a card is due, in the shape a row can render: a day bucket, the due time, whether to show
 * the year, and an optional stage.
 */
data class MineWhen(
  val unfiled: Boolean,
  val day: Day,
  /** The due time in milliseconds, null when there is no date. */
  val dueMs: Long?,
  val withYear: Boolean,
  val stage: WorkStage?,
) {
  /**
   * The wire names match the LATE, TODAY, SOON and UNDATED entries of MineSectionFilter.
   */
  enum class Day(val wire: String) {
    LATE("late"),
    TODAY("today"),
    SOON("soon"),
    UNDATED("undated"),
  }
}
