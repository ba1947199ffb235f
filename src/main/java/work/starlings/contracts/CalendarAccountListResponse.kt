/*
 * Serializable response that wraps the calendar accounts under a single accounts field.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAccountListResponse(
    val accounts: List<CalendarAccount>,
)
