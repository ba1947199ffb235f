/*
 * Groups room configuration, connection details, lease grant and captions into one serializable
 * reply; all four fields are required when decoding.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OwnerHostSessionResponse public constructor(
    val room: OwnerHostRoomConfiguration,
    val connection: ConnectionDetails,
    val lease: HostLeaseGrant,
    val captions: OwnerHostSessionResponseCaptions
) {
    public companion object {
    }
}
