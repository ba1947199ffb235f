package work.starlings.android

/**
 * The rows to act on next, with the late ones first, plus how many are late and due today.
 */
data class MineFocus<T : WorkCard>(
  val rows: List<T>,
  val next: Boolean,
  val lateCount: Int,
  val todayCount: Int,
) {
  val isEmpty: Boolean get() = rows.isEmpty()

  /** A summary line for the top of the list, null when nothing is late or due today. */
  val summary: String?
    get() {
      val bits = listOfNotNull(
        lateCount.takeIf { it > 0 }?.let { "$it overdue" },
        todayCount.takeIf { it > 0 }?.let { "$it due today" },
      )
      // An empty list joins to "", so takeIf turns that case into null.
      return bits.joinToString(" \u00B7 ").takeIf { bits.isNotEmpty() }
    }

  /**
   * The late rows must come first, because only the first lateCount rows are checked, matched by
   * workId.
   */
  fun isLate(item: T): Boolean = rows.take(lateCount).any { it.workId == item.workId }
}
