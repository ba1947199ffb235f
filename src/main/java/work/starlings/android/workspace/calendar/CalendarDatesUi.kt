package work.starlings.android.workspace.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object CalendarDatesUi {
    /** The local date of an epoch-millisecond instant in [zone]. */
    fun day(ms: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
}
