/*
 * Serializable working-hours value carried inside a profile update, using snake_case keys for both
 * minute fields.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PeerProfileUpdateWorkingHours(
  @SerialName("start_minute")
  val startMinute: Long,
  @SerialName("end_minute")
  val endMinute: Long,
  val days: Long,
)
