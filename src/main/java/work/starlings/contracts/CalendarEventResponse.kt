/*
 * Wraps a single CalendarEventWire under the JSON key event.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarEventResponse(
    val event: CalendarEventWire,
)
