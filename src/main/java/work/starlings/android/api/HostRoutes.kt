package work.starlings.android.api

import work.starlings.contracts.EndMeetingRequest
import work.starlings.contracts.EndMeetingResponse
import work.starlings.contracts.FinalizeMeetingResponse
import work.starlings.contracts.HostClaimRequest
import work.starlings.contracts.HostDevice
import work.starlings.contracts.HostHeartbeatResponse
import work.starlings.contracts.HostMutationResponse
import work.starlings.contracts.HostOfferAnswerRequest
import work.starlings.contracts.HostOfferAnswerResponse
import work.starlings.contracts.HostOfferRequest
import work.starlings.contracts.HostOfferResponse
import work.starlings.contracts.HostSessionStartRequest
import work.starlings.contracts.LobbyDecisionRequest
import work.starlings.contracts.LobbyDecisionResponse
import work.starlings.contracts.LobbySnapshotResponse
import work.starlings.contracts.LowerHandsResponse
import work.starlings.contracts.MeetingCategoryResponse
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.contracts.OwnerHostSessionResponse
import work.starlings.contracts.ParticipantMuteRequest
import work.starlings.contracts.ParticipantMuteResponse
import work.starlings.contracts.ParticipantRemoveRequest
import work.starlings.contracts.ParticipantRemoveResponse
import work.starlings.contracts.Patch
import work.starlings.contracts.ScreenShareStopRequest
import work.starlings.contracts.ScreenShareStopResponse
import work.starlings.contracts.SessionDoorResponse
import work.starlings.contracts.TranscriptAppendResponse
import work.starlings.contracts.TranscriptBatch
import work.starlings.contracts.TranscriptViewResponse

/**
 * The routes a meeting's host uses: starting the host session, the heartbeat,
 * moving the host role between devices, the waiting room, ending and finishing
 * the meeting, controlling participants, filing the meeting and reading its
 * transcript.
 */
object HostRoutes {
  /** Starts the owner's host session for [room] on [device]. */
  fun hostSession(device: HostDevice?, room: String?) = Route(
    method = "POST",
    pathSegments = listOf("owner", "host-session"),
    body = json(HostSessionStartRequest.serializer(), HostSessionStartRequest(device, room)),
    answer = Answer.Wire(OwnerHostSessionResponse.serializer()),
    operation = "Couldn’t start your room",
  )

  /** Keeps the room open while the meeting runs. */
  fun heartbeat(room: String, meetingId: String) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "heartbeat"),
    body = "{}",
    answer = Answer.Wire(HostHeartbeatResponse.serializer()),
    operation = "Couldn’t keep your room open",
  )

  /** Takes the host role for [device]; [ifVacant] goes on the wire only when true. */
  fun claim(room: String, meetingId: String, device: HostDevice, ifVacant: Boolean) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "host", "claim"),
    body = json(HostClaimRequest.serializer(), HostClaimRequest(device, ifVacant.takeIf { it })),
    answer = Answer.Wire(HostMutationResponse.serializer()),
    operation = "Couldn’t take host",
  )

  /** Gives the host role back. */
  fun release(room: String, meetingId: String) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "host", "release"),
    body = "{}",
    answer = Answer.Wire(HostMutationResponse.serializer()),
    operation = "Couldn’t hand over host",
  )

  /** Offers the host role to [targetIdentity]. */
  fun offer(room: String, meetingId: String, targetIdentity: String) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "host", "offer"),
    body = json(HostOfferRequest.serializer(), HostOfferRequest(targetIdentity)),
    answer = Answer.Wire(HostOfferResponse.serializer()),
    operation = "Couldn’t move host",
  )

  /** Accepts or declines a pending host offer. */
  fun answerOffer(room: String, meetingId: String, accept: Boolean) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "host", "offer", "answer"),
    body = json(HostOfferAnswerRequest.serializer(), HostOfferAnswerRequest(accept)),
    answer = Answer.Wire(HostOfferAnswerResponse.serializer()),
    operation = "Couldn’t answer",
  )

  /** The room's waiting room as it stands now. */
  fun lobby(room: String) = Route(
    method = "GET",
    pathSegments = listOf("rooms", room, "lobby"),
    answer = Answer.Wire(LobbySnapshotResponse.serializer()),
    operation = "Couldn’t read your waiting room",
  )

  /**
   * Admits or declines the pending join [requestId]. [onBehalfOf] is carried
   * through [Patch.ifSome].
   */
  fun decide(room: String, requestId: String, admit: Boolean, onBehalfOf: String?) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "join-requests", requestId, "decision"),
    body = json(
      LobbyDecisionRequest.serializer(),
      LobbyDecisionRequest(admit = admit, onBehalfOf = Patch.ifSome(onBehalfOf)),
    ),
    answer = Answer.Wire(LobbyDecisionResponse.serializer()),
    operation = if (admit) "Couldn’t admit that guest" else "Couldn’t decline that guest",
  )

  /** Closes the session door of [room]. */
  fun closeSessionDoor(room: String) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "session", "door"),
    answer = Answer.Wire(SessionDoorResponse.serializer()),
    operation = "Couldn’t close the door",
  )

  /** Ends the meeting; [everyone] goes on the wire only when true. */
  fun end(room: String, meetingId: String, everyone: Boolean) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "end"),
    body = json(EndMeetingRequest.serializer(), EndMeetingRequest(everyone = everyone.takeIf { it })),
    answer = Answer.Wire(EndMeetingResponse.serializer()),
    operation = "Couldn’t end the meeting",
  )

  /** Finishes the meeting, with an empty body. */
  fun finalize(room: String, meetingId: String) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "finalize"),
    body = "{}",
    answer = Answer.Wire(FinalizeMeetingResponse.serializer()),
    operation = "Couldn’t finish the meeting",
  )

  /** Stops the screen share of [identity]. */
  fun stopScreenShare(room: String, meetingId: String, identity: String) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "screen-share", "stop"),
    body = json(ScreenShareStopRequest.serializer(), ScreenShareStopRequest(identity)),
    answer = Answer.Wire(ScreenShareStopResponse.serializer()),
    operation = "Couldn’t stop that screen share",
  )

  /** Mutes [identity], or everyone else when [identity] is null. */
  fun mute(room: String, meetingId: String, identity: String?) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "participants", "mute"),
    body = json(ParticipantMuteRequest.serializer(), ParticipantMuteRequest(identity)),
    answer = Answer.Wire(ParticipantMuteResponse.serializer()),
    operation = if (identity == null) "Couldn’t mute everyone else" else "Couldn’t mute that person",
  )

  /** Removes [identity] from the meeting. */
  fun remove(room: String, meetingId: String, identity: String) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "participants", "remove"),
    body = json(ParticipantRemoveRequest.serializer(), ParticipantRemoveRequest(identity)),
    answer = Answer.Wire(ParticipantRemoveResponse.serializer()),
    operation = "Couldn’t remove that person",
  )

  /** Lowers every raised hand in the meeting. */
  fun lowerAllHands(room: String, meetingId: String) = Route(
    method = "DELETE",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "hands"),
    answer = Answer.Wire(LowerHandsResponse.serializer()),
    operation = "Couldn’t lower the hands",
  )

  /** Reads how the meeting is filed. */
  fun category(room: String, meetingId: String) = Route(
    method = "GET",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "category"),
    answer = Answer.Wire(MeetingCategoryResponse.serializer()),
    operation = "Couldn’t load how this meeting is filed",
  )

  /** Changes how the meeting is filed. */
  fun setCategory(room: String, meetingId: String, update: MeetingCategoryUpdate) = Route(
    method = "PUT",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "category"),
    body = json(MeetingCategoryUpdate.serializer(), update),
    answer = Answer.Wire(MeetingCategoryResponse.serializer()),
    operation = "Couldn’t file this meeting",
  )

  /** Adds the segments this device transcribed to the meeting's transcript. */
  fun appendTranscript(room: String, meetingId: String, batch: TranscriptBatch) = Route(
    method = "POST",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "transcript"),
    body = json(TranscriptBatch.serializer(), batch),
    answer = Answer.Wire(TranscriptAppendResponse.serializer()),
    operation = "Couldn’t save the transcript",
  )

  /** Reads the meeting's transcript. */
  fun transcript(room: String, meetingId: String) = Route(
    method = "GET",
    pathSegments = listOf("rooms", room, "meetings", meetingId, "transcript"),
    answer = Answer.Wire(TranscriptViewResponse.serializer()),
    operation = "Couldn’t load the transcript",
  )
}
