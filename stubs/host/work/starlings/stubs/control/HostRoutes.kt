/*
 * Stand-in control service, the hosting routes: an owner's host session in a room (their own, the
 * "team" room or a colleague's), the host seat with its lease, heartbeat, claim, release and offers
 * (announced to the room on host.v1 through the room relay), the waiting room the host polls and
 * its decisions, the session door, ending and finalizing, moderation (moderation.v1 to the person
 * concerned), the meeting's filing and its transcript, and the workspace's people (who a recording
 * guest can be admitted for). In memory, in the contracts' wire format. An owner's device is in
 * the room as "<email>#<device id>".
 */
package work.starlings.stubs.control

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import work.starlings.contracts.ArtifactMaterialResponse
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.EndMeetingRequest
import work.starlings.contracts.EndMeetingResponse
import work.starlings.contracts.FinalizeMeetingResponse
import work.starlings.contracts.HostClaimRequest
import work.starlings.contracts.HostDevice
import work.starlings.contracts.HostHeartbeatResponse
import work.starlings.contracts.HostLeaseGrant
import work.starlings.contracts.HostMessageWire
import work.starlings.contracts.HostMessageWireType
import work.starlings.contracts.HostMutationResponse
import work.starlings.contracts.HostMutationResponseStatus
import work.starlings.contracts.HostOfferAnswerRequest
import work.starlings.contracts.HostOfferAnswerResponse
import work.starlings.contracts.HostOfferAnswerResponseStatus
import work.starlings.contracts.HostOfferRequest
import work.starlings.contracts.HostOfferResponse
import work.starlings.contracts.HostSessionStartRequest
import work.starlings.contracts.LobbyDecisionRequest
import work.starlings.contracts.LobbyDecisionResponse
import work.starlings.contracts.LobbyRequestResponse
import work.starlings.contracts.LobbySnapshotResponse
import work.starlings.contracts.RoomSettings
import work.starlings.contracts.LobbySnapshotResponseMeeting
import work.starlings.contracts.LobbyStatusValue
import work.starlings.contracts.LowerHandsResponse
import work.starlings.contracts.MeetingCategoryResponse
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.contracts.MeetingKind
import work.starlings.contracts.OwnerHostRoomConfiguration
import work.starlings.contracts.OwnerHostSessionResponse
import work.starlings.contracts.OwnerHostSessionResponseCaptions
import work.starlings.contracts.ParticipantMuteRequest
import work.starlings.contracts.ParticipantMuteResponse
import work.starlings.contracts.ParticipantRemoveRequest
import work.starlings.contracts.ParticipantRemoveResponse
import work.starlings.contracts.Patch
import work.starlings.contracts.PeerKindValue
import work.starlings.contracts.PeerStatusValue
import work.starlings.contracts.PeerWire
import work.starlings.contracts.PeersResponse
import work.starlings.contracts.ScreenShareStopRequest
import work.starlings.contracts.ScreenShareStopResponse
import work.starlings.contracts.SessionDoorResponse
import work.starlings.contracts.TranscriptAppendResponse
import work.starlings.contracts.TranscriptBatch
import work.starlings.contracts.TranscriptSegment
import work.starlings.contracts.TranscriptViewResponse
import work.starlings.contracts.TranscriptViewResponseCategory
import work.starlings.contracts.wireJson
import work.starlings.stubs.control.ControlService.Call
import work.starlings.stubs.control.ControlService.Refused

/** The host side of each meeting, by meeting id; kept after the meeting ends for its filing and transcript. */
class HostSeats(private val service: ControlService) {
    class Seat(val slug: String, val meeting: CallRooms.Meeting) {
        var host: String? = null
        var leaseUntil = 0L
        var pending: String? = null
        var offered: String? = null
        var doorOpen = true
        var ended = false
        var category = MeetingCategoryResponse(MeetingKind.UNCATEGORIZED)
        val transcript = LinkedHashMap<String, TranscriptSegment>()
    }

    val seats = ConcurrentHashMap<String, Seat>()

    /** When each knock was first seen, for the queue's order. */
    val knockedAt = ConcurrentHashMap<String, Long>()

    /** Who each admitted recording guest was let in for. */
    val onBehalfOf = ConcurrentHashMap<String, String>()

    fun now(): Long = System.currentTimeMillis() + service.offsetSeconds * 1000

    /** Gives [seat] to [identity] (or leaves it vacant) and tells the room. */
    fun move(seat: Seat, identity: String?) {
        val relay = service.calls.relay
        seat.host?.takeIf { it != identity }?.let { relay.setAttributes(seat.meeting.livekitRoom, it, mapOf("host" to null)) }
        seat.host = identity
        seat.leaseUntil = if (identity == null) 0L else now() + LEASE_MS
        if (seat.pending == identity) seat.pending = null
        if (seat.offered == identity) seat.offered = null
        identity?.let { relay.setAttributes(seat.meeting.livekitRoom, it, mapOf("host" to "1")) }
        announce(seat, HostMessageWire(1, HostMessageWireType.CHANGED, hostIdentity = identity))
    }

    fun announce(seat: Seat, message: HostMessageWire) =
        service.calls.relay.publish(seat.meeting.livekitRoom, "host.v1", wireJson.encodeToString(HostMessageWire.serializer(), message).toByteArray())

    fun vacant(seat: Seat) = seat.host == null || seat.leaseUntil <= now()

    companion object {
        const val LEASE_MS = 30_000L
        const val RENEW_MS = 10_000L
    }
}

private val allSeats = WeakHashMap<ControlService, HostSeats>()

/** This service's host seats. */
val ControlService.hosting: HostSeats get() = synchronized(allSeats) { allSeats.getOrPut(this) { HostSeats(this) } }

internal fun ControlService.hostRoutes() {
    val calls = calls
    val hosting = hosting
    fun identity(call: Call) = "${call.signedIn.email}#${call.deviceId}"
    fun room(call: Call) = calls.room(call.param("room")) ?: throw Refused(404, ControlErrorCodeValue.ROOM_NOT_FOUND, "No such room.")
    fun seat(call: Call) = hosting.seats[call.param("meeting")]?.takeIf { it.slug == call.param("room") }
        ?: throw Refused(404, ControlErrorCodeValue.MEETING_NOT_FOUND, "No such meeting.")
    /** The seat of a running meeting whose host is the caller. */
    fun held(call: Call): HostSeats.Seat = seat(call).also {
        if (it.ended || it.host != identity(call)) throw Refused(403, ControlErrorCodeValue.HOST_NOT_ACTIVE, "Only the host can do that.")
    }
    fun mutation(seat: HostSeats.Seat, status: HostMutationResponseStatus) =
        json(HostMutationResponse.serializer(), HostMutationResponse(status, seat.host, seat.pending, seat.leaseUntil))
    fun moderate(seat: HostSeats.Seat, identity: String, type: String, by: String) {
        val packet = buildJsonObject { put("version", 1); put("type", type); put("", by) }.toString().toByteArray()
        calls.relay.publish(seat.meeting.livekitRoom, "moderation.v1", packet, to = identity)
    }
    fun present(seat: HostSeats.Seat, identity: String) = identity in calls.relay.identities(seat.meeting.livekitRoom)

    route("POST", "/api/owner/host-session") { call ->
        val owner = call.signedIn
        val request = call.read(HostSessionStartRequest.serializer())
        val slug = request.room ?: roomSlug(owner)
        val room = if (slug == "team") calls.open(slug, null, internal = true)
            else calls.room(slug) ?: throw Refused(404, ControlErrorCodeValue.ROOM_NOT_FOUND, "No such room.")
        val meeting = calls.start(room.slug)
        val seat = hosting.seats.getOrPut(meeting.id) { HostSeats.Seat(room.slug, meeting) }
        val me = identity(call)
        synchronized(seat) {
            val holds = seat.host == me || hosting.vacant(seat)
            if (holds) hosting.move(seat, me)
            val (app, device) = when (request.device) {
                HostDevice.MAC -> "mac" to "desktop"
                HostDevice.IPHONE -> "ios" to "mobile"
                HostDevice.IPAD -> "ios" to "tablet"
                else -> "android" to "mobile"
            }
            val metadata = buildJsonObject {
                put("owner", true); put("registered", true)
                put("client", buildJsonObject { put("app", app); put("device", device) })
            }.toString()
            val details = calls.connection(room, me, owner.name, metadata, if (holds) mapOf("host" to "1") else emptyMap())
            json(
                OwnerHostSessionResponse.serializer(),
                OwnerHostSessionResponse(
                    OwnerHostRoomConfiguration(room.slug),
                    details.copy(ownerIdentity = me, hostIdentity = seat.host, isHost = holds),
                    HostLeaseGrant(seat.leaseUntil, HostSeats.RENEW_MS),
                    OwnerHostSessionResponseCaptions(publisherIdentity = me),
                ),
            )
        }
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/heartbeat") { call ->
        val seat = seat(call)
        synchronized(seat) {
            val ok = !seat.ended && seat.host == identity(call)
            if (ok) seat.leaseUntil = hosting.now() + HostSeats.LEASE_MS
            json(HostHeartbeatResponse.serializer(), HostHeartbeatResponse(seat.leaseUntil, HostSeats.RENEW_MS, ok))
        }
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/host/claim") { call ->
        val seat = seat(call)
        val request = call.read(HostClaimRequest.serializer())
        val me = identity(call)
        synchronized(seat) {
            when {
                seat.ended -> throw Refused(410, ControlErrorCodeValue.MEETING_ENDED, "The meeting has ended.")
                seat.host == me || hosting.vacant(seat) -> {
                    hosting.move(seat, me)
                    mutation(seat, HostMutationResponseStatus.HOST)
                }
                request.ifVacant == true -> throw Refused(409, ControlErrorCodeValue.HOST_NOT_ACTIVE, "Someone else hosts this meeting.")
                else -> {
                    // The holder is asked to hand over; the seat moves when it releases.
                    seat.pending = me
                    hosting.announce(seat, HostMessageWire(1, HostMessageWireType.RELEASE_REQUESTED, hostIdentity = seat.host, targetIdentity = me))
                    mutation(seat, HostMutationResponseStatus.RELEASE_REQUESTED)
                }
            }
        }
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/host/release") { call ->
        val seat = seat(call)
        synchronized(seat) {
            if (seat.host == identity(call)) hosting.move(seat, seat.pending)
            mutation(seat, HostMutationResponseStatus.RELEASED)
        }
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/host/offer") { call ->
        val seat = held(call)
        val target = call.read(HostOfferRequest.serializer()).targetIdentity
        synchronized(seat) {
            if (!present(seat, target)) throw Refused(404, ControlErrorCodeValue.PARTICIPANT_NOT_FOUND, "That person is not in the meeting.")
            seat.offered = target
            hosting.announce(seat, HostMessageWire(1, HostMessageWireType.OFFERED, hostIdentity = seat.host, targetIdentity = target, fromName = call.signedIn.name))
            json(HostOfferResponse.serializer(), HostOfferResponse(targetIdentity = target, expiresInMs = 60_000))
        }
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/host/offer/answer") { call ->
        val seat = seat(call)
        val accept = call.read(HostOfferAnswerRequest.serializer()).accept
        val email = call.signedIn.email
        synchronized(seat) {
            val offered = seat.offered
            if (offered == null || (offered != email && !offered.startsWith("$email#"))) {
                throw Refused(409, ControlErrorCodeValue.RELEASE_REQUEST_CLOSED, "That offer is no longer open.")
            }
            // An accepted offer is taken up by the claim of the device that hosts next.
            seat.offered = null
            val status = if (accept) HostOfferAnswerResponseStatus.ACCEPTED else HostOfferAnswerResponseStatus.DECLINED
            json(HostOfferAnswerResponse.serializer(), HostOfferAnswerResponse(status, seat.slug, seat.meeting.id))
        }
    }
    route("GET", "/api/rooms/{room}/lobby") { call ->
        val room = room(call)
        val meeting = room.meeting
        val seat = meeting?.let { hosting.seats[it.id] }
        val requests = synchronized(room) {
            room.knocks.values.map { knock ->
                LobbyRequestResponse(
                    knock.id, meeting?.id.orEmpty(), knock.request.name, knock.request.email.orEmpty(),
                    knock.member?.email ?: "guest:${knock.id}", knock.status,
                    hosting.knockedAt.getOrPut(knock.id) { hosting.now() }, knock.request.bookingToken,
                    onBehalfOf = hosting.onBehalfOf[knock.id], recording = knock.request.recording, registered = knock.member != null,
                )
            }
        }
        val snapshot = seat?.let {
            synchronized(it) {
                LobbySnapshotResponseMeeting(
                    it.meeting.id, it.meeting.livekitRoom, it.meeting.startedAt, it.leaseUntil, it.host, it.pending,
                    it.offered, sessionDoorOpen = it.doorOpen,
                )
            }
        }
        json(LobbySnapshotResponse.serializer(), LobbySnapshotResponse(snapshot, requests, emptyList(), RoomSettings(settings.refuseRecorders[room.slug] == true)))
    }
    route("POST", "/api/rooms/{room}/join-requests/{id}/decision") { call ->
        val room = room(call)
        val request = call.read(LobbyDecisionRequest.serializer())
        val knock = synchronized(room) { room.knocks[call.param("id")] }
            ?: throw Refused(404, ControlErrorCodeValue.REQUEST_NOT_FOUND, "No such request.")
        if (knock.status != LobbyStatusValue.WAITING) throw Refused(409, ControlErrorCodeValue.REQUEST_ALREADY_DECIDED, "That request was already answered.")
        val sender = (request.onBehalfOf as? Patch.Value)?.value
        if (request.admit && knock.request.recording == true && sender == null) {
            throw Refused(400, ControlErrorCodeValue.NOTETAKER_SENDER_REQUIRED, "Choose who the recording is for.")
        }
        sender?.let { hosting.onBehalfOf[knock.id] = it }
        calls.decide(room.slug, knock.id, request.admit)
        val meeting = room.meeting?.id.orEmpty()
        json(
            LobbyDecisionResponse.serializer(),
            LobbyDecisionResponse(
                LobbyRequestResponse(
                    knock.id, meeting, knock.request.name, knock.request.email.orEmpty(), knock.member?.email ?: "guest:${knock.id}",
                    knock.status, hosting.knockedAt[knock.id] ?: hosting.now(), onBehalfOf = sender, recording = knock.request.recording,
                ),
            ),
        )
    }
    route("POST", "/api/rooms/{room}/session/door") { call ->
        val seat = room(call).meeting?.let { hosting.seats[it.id] }
            ?: throw Refused(409, ControlErrorCodeValue.ROOM_NOT_STARTED, "The room has no meeting.")
        synchronized(seat) { seat.doorOpen = false }
        json(SessionDoorResponse.serializer(), SessionDoorResponse(false))
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/end") { call ->
        val seat = seat(call)
        val everyone = call.read(EndMeetingRequest.serializer()).everyone == true
        synchronized(seat) {
            if (seat.ended) return@route json(EndMeetingResponse.serializer(), EndMeetingResponse(alreadyEnded = true, roomClosed = true))
            if (seat.host != identity(call)) throw Refused(403, ControlErrorCodeValue.HOST_NOT_ACTIVE, "Only the host can end the meeting.")
            val room = room(call)
            // The team room goes on without its host unless it ends for everyone.
            val closes = everyone || !room.internal
            if (closes) {
                seat.ended = true
                seat.host = null
                if (room.meeting === seat.meeting) room.meeting = null
                room.hostPresent = false
                calls.relay.close(seat.meeting.livekitRoom)
            } else {
                hosting.move(seat, null)
            }
            json(EndMeetingResponse.serializer(), EndMeetingResponse(alreadyEnded = false, roomClosed = closes))
        }
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/finalize") { call ->
        val seat = seat(call)
        json(FinalizeMeetingResponse.serializer(), FinalizeMeetingResponse(artifact = synchronized(seat) { artifact(seat) }))
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/participants/mute") { call ->
        val seat = held(call)
        val identity = call.read(ParticipantMuteRequest.serializer()).identity
        val me = identity(call)
        // With no identity, everyone but the host.
        val targets = calls.relay.identities(seat.meeting.livekitRoom).filter { if (identity == null) it != me else it == identity }
        targets.forEach { moderate(seat, it, "audio.muted", call.signedIn.name) }
        json(ParticipantMuteResponse.serializer(), ParticipantMuteResponse(targets.size.toLong()))
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/screen-share/stop") { call ->
        val seat = held(call)
        val identity = call.read(ScreenShareStopRequest.serializer()).identity
        val present = present(seat, identity)
        if (present) moderate(seat, identity, "screenshare.stopped", call.signedIn.name)
        calls.relay.publishTrack(seat.meeting.livekitRoom, identity, "SCREEN_SHARE", on = false)
        json(ScreenShareStopResponse.serializer(), ScreenShareStopResponse(if (present) 1 else 0))
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/participants/remove") { call ->
        val seat = held(call)
        val identity = call.read(ParticipantRemoveRequest.serializer()).identity
        val present = present(seat, identity)
        // A removed guest's knock is closed, so its lobby token can't bring them back.
        val room = room(call)
        synchronized(room) {
            room.knocks.values.filter { (it.member?.email ?: "guest:${it.id}") == identity }.forEach { it.status = LobbyStatusValue.REMOVED }
        }
        calls.relay.remove(seat.meeting.livekitRoom, identity)
        json(ParticipantRemoveResponse.serializer(), ParticipantRemoveResponse(present))
    }
    route("DELETE", "/api/rooms/{room}/meetings/{meeting}/hands") { call ->
        val seat = held(call)
        val livekitRoom = seat.meeting.livekitRoom
        val raised = calls.relay.identities(livekitRoom).filter { "hand" in calls.relay.attributes(livekitRoom, it) }
        raised.forEach { calls.relay.setAttributes(livekitRoom, it, mapOf("hand" to null)) }
        json(LowerHandsResponse.serializer(), LowerHandsResponse(raised.size.toLong()))
    }
    route("GET", "/api/rooms/{room}/meetings/{meeting}/category") { call ->
        json(MeetingCategoryResponse.serializer(), seat(call).category)
    }
    route("PUT", "/api/rooms/{room}/meetings/{meeting}/category") { call ->
        val seat = seat(call)
        val update = call.read(MeetingCategoryUpdate.serializer())
        fun Patch<String>.or(old: String?) = when (this) { is Patch.Value -> value; Patch.Null -> null; Patch.Omit -> old }
        synchronized(seat) {
            val old = seat.category
            seat.category = MeetingCategoryResponse(
                update.meetingKind, update.leadId.or(old.leadId), update.projectId.or(old.projectId), update.eventId.or(old.eventId),
                update.partnerOrganizationId.or(old.partnerOrganizationId), update.subjectTitle.or(old.subjectTitle),
                call.signedIn.email, hosting.now(),
            )
            json(MeetingCategoryResponse.serializer(), seat.category)
        }
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/transcript") { call ->
        val seat = seat(call)
        val batch = call.read(TranscriptBatch.serializer())
        synchronized(seat) { batch.segments.forEach { seat.transcript[it.id] = it } }
        json(TranscriptAppendResponse.serializer(), TranscriptAppendResponse(batch.segments.size.toLong()))
    }
    route("GET", "/api/rooms/{room}/meetings/{meeting}/transcript") { call ->
        val seat = seat(call)
        synchronized(seat) {
            json(
                TranscriptViewResponse.serializer(),
                TranscriptViewResponse(
                    artifact(seat), TranscriptViewResponseCategory(seat.category.meetingKind, seat.category.subjectTitle),
                    deliveries = emptyList(), notesStale = false, actionItems = emptyList(), room = true,
                ),
            )
        }
    }
}

private fun artifact(seat: HostSeats.Seat) = ArtifactMaterialResponse(
    seat.slug, seat.meeting.id, startedAt = seat.meeting.startedAt, transcript = seat.transcript.values.sortedBy { it.startsAtMs },
)
