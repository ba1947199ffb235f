/*
 * Holds one day's booking window as start and end minutes with an enabled flag.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires all three.
 */
@Serializable
data class BookingDayHours(
    val enabled: Boolean,
    @SerialName("start_minute")
    val startMinute: Long,
    @SerialName("end_minute")
    val endMinute: Long,
)
