/*
 * Serializable pair of start and end strings, kept as raw text without parsing or ordering checks.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAvailabilityBlock(
    val start: String,
    val end: String,
)
