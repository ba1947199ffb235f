package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * One address in a free-busy answer: its busy intervals and an `error`
 * category.
 */
@Serializable
data class CalendarFreeBusyPerson(
    val email: String,
    val busy: List<CalendarBusyInterval>,
    val error: String,
)
