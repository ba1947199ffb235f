/*
 * Implements HostApi by passing each method's arguments unchanged to a route builder on
 * HostRoutes, or TeamRoutes for peers, and handing the built route to StarlingsClient.call.
 * Methods declared with a response type return whatever call yields. Methods declared as returning
 * Unit make the same call but drop its result, so their callers learn only that the call returned.
 * The class holds no state beyond the injected client.
 */
package work.starlings.android.host

import work.starlings.android.api.HostRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.TeamRoutes
import work.starlings.contracts.HostDevice
import work.starlings.contracts.HostHeartbeatResponse
import work.starlings.contracts.HostMutationResponse
import work.starlings.contracts.LobbySnapshotResponse
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.contracts.OwnerHostSessionResponse
import work.starlings.contracts.PeerWire
import work.starlings.contracts.SessionDoorResponse

/** The production host surface: a thin delegation onto the shared client. */
class ClientHostApi(
    private val client: StarlingsClient,
) : HostApi {
    /**
     * room is nullable and goes to HostRoutes.hostSession as is, so what a null room means is
     * decided by that route builder.
     */
    override suspend fun hostSession(device: HostDevice, room: String?): OwnerHostSessionResponse =
        client.call(HostRoutes.hostSession(device, room))

    override suspend fun heartbeat(room: String, meetingId: String): HostHeartbeatResponse =
        client.call(HostRoutes.heartbeat(room, meetingId))

    override suspend fun claim(
        room: String,
        meetingId: String,
        device: HostDevice,
        ifVacant: Boolean,
    ): HostMutationResponse = client.call(HostRoutes.claim(room, meetingId, device, ifVacant))

    override suspend fun release(room: String, meetingId: String): HostMutationResponse =
        client.call(HostRoutes.release(room, meetingId))

    /**
     * The response of the offer route is discarded. answerOffer, end, finalize and decide drop
     * theirs the same way.
     */
    override suspend fun offer(room: String, meetingId: String, targetIdentity: String) {
        client.call(HostRoutes.offer(room, meetingId, targetIdentity))
    }

    override suspend fun answerOffer(room: String, meetingId: String, accept: Boolean) {
        client.call(HostRoutes.answerOffer(room, meetingId, accept))
    }

    override suspend fun end(room: String, meetingId: String, everyone: Boolean) {
        client.call(HostRoutes.end(room, meetingId, everyone))
    }

    override suspend fun finalize(room: String, meetingId: String) {
        client.call(HostRoutes.finalize(room, meetingId))
    }

    override suspend fun lobby(room: String): LobbySnapshotResponse =
        client.call(HostRoutes.lobby(room))

    override suspend fun decide(
        room: String,
        requestId: String,
        admit: Boolean,
        onBehalfOf: String?,
    ) {
        // onBehalfOf may be null and is forwarded unchanged alongside the admit flag.
        client.call(HostRoutes.decide(room, requestId, admit, onBehalfOf))
    }

    override suspend fun closeSessionDoor(room: String): SessionDoorResponse =
        client.call(HostRoutes.closeSessionDoor(room))

    /**
     * This uses the same HostRoutes.setCategory route as ClientMeetingOwnerApi.setCategory, but
     * drops the response to fit HostApi's Unit signature.
     */
    override suspend fun setCategory(room: String, meetingId: String, update: MeetingCategoryUpdate) {
        client.call(HostRoutes.setCategory(room, meetingId, update))
    }

    /**
     * TeamRoutes.peers is used as a property rather than built from arguments. The peers list is
     * unwrapped from its response wrapper before it is returned.
     */
    override suspend fun peers(): List<PeerWire> = client.call(TeamRoutes.peers).peers
}
