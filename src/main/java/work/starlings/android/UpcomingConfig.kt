/*
 * Fixed settings for the Upcoming agenda; Upcoming reads the join window and placeholder titles
 * from here.
 */
package work.starlings.android

object UpcomingConfig {
    const val VERSION = 1

    const val SHOW_TOMORROW = true
    const val SECTION_TITLE = "UPCOMING"

    const val HORIZON_DAYS = 2
    const val REQUEST_HOURS = 72
    const val REQUEST_SLACK_DAYS = 1
    const val MAX_AGENDA_EVENTS = 40
    /**
     * Upcoming converts this to 600000 ms, how long before a start canJoin turns true.
     */
    const val JOIN_WINDOW_MINUTES = 10
    const val HOME_FOLLOWING_ROWS = 2

    /**
     * Compared with trimmed, lowercased titles, so entries must stay lowercase.
     */
    val placeholderTitles = listOf("", "block", "blank", "(no title)")
}
