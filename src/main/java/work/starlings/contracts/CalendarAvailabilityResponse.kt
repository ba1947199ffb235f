/*
 * Serializable list of availability blocks, with an optional degraded flag that defaults to null
 * when absent from input.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAvailabilityResponse(
    val blocks: List<CalendarAvailabilityBlock>,
    val degraded: Boolean? = null,
)
