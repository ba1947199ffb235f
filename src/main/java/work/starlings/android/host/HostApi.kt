/*
 * Declares the host-side meeting operations that ClientHostApi delivers over the client. They
 * cover obtaining and keeping a host session, claiming, releasing and offering the host role,
 * ending and finalizing a meeting, and admitting lobby requests. Most methods address a meeting by
 * room and meetingId. lobby, decide and closeSessionDoor take only the room, and peers takes
 * nothing.
 */
package work.starlings.android.host

import work.starlings.contracts.HostDevice
import work.starlings.contracts.HostHeartbeatResponse
import work.starlings.contracts.HostMutationResponse
import work.starlings.contracts.LobbySnapshotResponse
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.contracts.OwnerHostSessionResponse
import work.starlings.contracts.PeerWire
import work.starlings.contracts.SessionDoorResponse

/**
 * The meeting host surfaces ([work.starlings.android.api.HostRoutes] / [work.starlings.android.api.TeamRoutes])
 * through named methods.
 */
interface HostApi {
    /**
     * The room may be null here, unlike every other method that takes a room.
     */
    suspend fun hostSession(device: HostDevice, room: String?): OwnerHostSessionResponse

    suspend fun heartbeat(room: String, meetingId: String): HostHeartbeatResponse

    suspend fun claim(
        room: String,
        meetingId: String,
        device: HostDevice,
        ifVacant: Boolean,
    ): HostMutationResponse

    suspend fun release(room: String, meetingId: String): HostMutationResponse

    suspend fun offer(room: String, meetingId: String, targetIdentity: String)

    suspend fun answerOffer(room: String, meetingId: String, accept: Boolean)

    suspend fun end(room: String, meetingId: String, everyone: Boolean)

    suspend fun finalize(room: String, meetingId: String)

    suspend fun lobby(room: String): LobbySnapshotResponse

    /**
     * onBehalfOf is optional and may be null.
     */
    suspend fun decide(room: String, requestId: String, admit: Boolean, onBehalfOf: String?)

    suspend fun closeSessionDoor(room: String): SessionDoorResponse

    /**
     * This returns nothing, whereas MeetingOwnerApi.setCategory returns the updated category
     * response.
     */
    suspend fun setCategory(room: String, meetingId: String, update: MeetingCategoryUpdate)

    suspend fun peers(): List<PeerWire>
}
