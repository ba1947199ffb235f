/*
 * Holds a required "session_door_open" boolean, read into sessionDoorOpen.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionDoorResponse(
    @SerialName("session_door_open") val sessionDoorOpen: Boolean,
)
