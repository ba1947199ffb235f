/*
 * Serializable payload pairing a CalendarAccount with an optional list of calendars that defaults
 * to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAccountResponse(
    val account: CalendarAccount,
    val calendars: List<GoogleCalendarListEntry>? = null,
)
