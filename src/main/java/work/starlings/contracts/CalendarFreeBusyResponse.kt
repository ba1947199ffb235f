/*
 * Serializable response body carrying one free/busy entry per person.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarFreeBusyResponse(
  val people: List<CalendarFreeBusyPerson>,
)
