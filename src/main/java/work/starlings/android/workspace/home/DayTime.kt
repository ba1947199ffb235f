package work.starlings.android.workspace.home

import java.time.LocalDate

/** A calendar day and a moment within it. */
internal data class DayTime(val day: Day, val date: LocalDate, val clock: String) {
    /**
     * Only today and tomorrow get their own value; any other date is OTHER.
     */
    enum class Day { TODAY, TOMORROW, OTHER }
}
