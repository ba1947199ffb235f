package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Google Calendar list response.
 */
@Serializable
data class GoogleCalendarListResponse(
    val calendars: List<GoogleCalendarListEntry>,
)
