package work.starlings.android

/**
 * Which of the source's meetings get an alarm, and at what moment.
 *
 * Demoted and all-day events are skipped, and so is any event whose alarm time would
 * not lie in the future.
 */
object MeetingAlertPlan {
  /** Selectable lead times, in minutes. */
  val leadChoices = listOf(1, 2, 5, 10, 15)

  /** At most this many alarms are planned; the earliest are kept. */
  const val MAX_SCHEDULED = 32

  /**
   * Sorting comes before the cap, so the 32 earliest alarm times are kept.
   */
  fun plan(meetings: List<UpcomingEvent>, now: Long, leadMs: Long): List<MeetingNotice> =
    meetings
      .mapNotNull { e ->
        if (e.demoted || e.allDay) return@mapNotNull null
        // An event whose start cannot be parsed gets no alarm.
        val start = Upcoming.parse(e.start) ?: return@mapNotNull null
        // For example, a 10:15 start with a 300000 ms lead fires at 10:10.
        val fireAt = start - leadMs
        // An alarm that would fire in the past is not planned.
        if (fireAt <= now) return@mapNotNull null
        MeetingNotice(e.id, e.title, start, fireAt)
      }
      .sortedBy { it.fireAt }
      .take(MAX_SCHEDULED)
}
