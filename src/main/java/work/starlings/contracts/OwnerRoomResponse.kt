/*
 * Serializable envelope carrying one owner room configuration under the key room.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OwnerRoomResponse(
    public val room: OwnerRoomConfiguration,
)
