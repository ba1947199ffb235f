package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * One busy stretch of a free-busy answer, as the calendar's own date-time strings.
 */
@Serializable
data class CalendarBusyInterval(
    val start: String,
    val end: String,
)
