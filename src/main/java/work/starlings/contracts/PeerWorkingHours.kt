/*
 * Serializable peer working hours, with start and end minutes under snake_case keys, plus days.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PeerWorkingHours(
    @SerialName("start_minute") val startMinute: Long,
    @SerialName("end_minute") val endMinute: Long,
    val days: Long,
)
