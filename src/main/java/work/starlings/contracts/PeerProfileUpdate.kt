/*
 * Serializable partial update of a peer profile, in which every field defaults to Patch.Omit.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The workingHours field is serialized under the snake_case key working_hours.
 */
@Serializable
data class PeerProfileUpdate(
  val title: Patch<String> = Patch.Omit,
  val pronouns: Patch<String> = Patch.Omit,
  val timezone: Patch<String> = Patch.Omit,
  @SerialName("working_hours")
  val workingHours: Patch<PeerProfileUpdateWorkingHours> = Patch.Omit,
)
