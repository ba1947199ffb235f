/*
 * Groups seven BookingDayHours values, one per property from mon to sun, into one serializable
 * record.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless all seven days are present.
 */
@Serializable
data class BookingWeeklyHours(
    val mon: BookingDayHours,
    val tue: BookingDayHours,
    val wed: BookingDayHours,
    val thu: BookingDayHours,
    val fri: BookingDayHours,
    val sat: BookingDayHours,
    val sun: BookingDayHours,
)
