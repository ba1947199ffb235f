package work.starlings.android.workspace.team

import java.time.LocalDate

/** How a transcript's day divider names its day. */
sealed interface DayLabel {
    data object Today : DayLabel
    data object Yesterday : DayLabel

    /** Within the last week: the weekday's name. */
    data class Weekday(val date: LocalDate) : DayLabel

    /** Older, or in the future: the full date. */
    data class Date(val date: LocalDate) : DayLabel
}
