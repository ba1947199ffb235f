package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Wire envelope for the calendar events read: the events wrapped as
 * `{events:[...]}`.
 */
@Serializable
data class CalendarEventsResponse(
    val events: List<CalendarEventWire>,
)
