/*
 * Update body with the same single flag as RoomSettings; it has no default, so each update must
 * supply it.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class RoomSettingsUpdate(
  @SerialName("refuse_recorders") val refuseRecorders: Boolean,
)
