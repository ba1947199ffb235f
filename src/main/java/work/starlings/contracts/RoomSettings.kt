/*
 * Serializable room settings holding one flag, encoded under the JSON key refuse_recorders.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class RoomSettings(
  @SerialName("refuse_recorders") val refuseRecorders: Boolean,
)
