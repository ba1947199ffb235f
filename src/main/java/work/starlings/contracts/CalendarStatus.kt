/*
 * Carries a calendar connection status, in which every field except connected may be absent and
 * then defaults to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarStatus(
    val connected: Boolean,
    val email: String? = null,
    val sources: Boolean? = null,
    val calendars: List<GoogleCalendarListEntry>? = null,
)
