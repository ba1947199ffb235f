/*
 * Serializable wrapper with a required events list of PendingCalendarEvent values, read from the
 * JSON key events.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class PendingCalendarEventsResponse(
    val events: List<PendingCalendarEvent>,
)
