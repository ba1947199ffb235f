/*
 * Implements MeetingOwnerApi by forwarding each call's arguments to a HostRoutes or WorkRoutes
 * builder and sending the route through StarlingsClient.call. Moderation actions on one
 * participant or on the whole meeting drop the response. Reads and the category update return the
 * response unchanged. The subject search is the only method that reshapes its result: it unwraps
 * the list and narrows it.
 */
package work.starlings.android.host

import work.starlings.android.api.HostRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.MeetingCategoryResponse
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.contracts.TranscriptViewResponse

/**
 * The production seam onto the shared client: each call is a thin delegation to
 * [StarlingsClient.call].
 */
class ClientMeetingOwnerApi(
    private val client: StarlingsClient,
) : MeetingOwnerApi {
    override suspend fun mute(room: String, meetingId: String, identity: String) {
        client.call(HostRoutes.mute(room, meetingId, identity))
    }

    override suspend fun remove(room: String, meetingId: String, identity: String) {
        client.call(HostRoutes.remove(room, meetingId, identity))
    }

    override suspend fun stopScreenShare(room: String, meetingId: String, identity: String) {
        client.call(HostRoutes.stopScreenShare(room, meetingId, identity))
    }

    override suspend fun lowerAllHands(room: String, meetingId: String) {
        client.call(HostRoutes.lowerAllHands(room, meetingId))
    }

    override suspend fun category(room: String, meetingId: String): MeetingCategoryResponse =
        client.call(HostRoutes.category(room, meetingId))

    /**
     * Unlike HostApi.setCategory on the same route, this returns the MeetingCategoryResponse to
     * the caller.
     */
    override suspend fun setCategory(
        room: String,
        meetingId: String,
        update: MeetingCategoryUpdate,
    ): MeetingCategoryResponse = client.call(HostRoutes.setCategory(room, meetingId, update))

    override suspend fun transcript(room: String, meetingId: String): TranscriptViewResponse =
        client.call(HostRoutes.transcript(room, meetingId))

    /**
     * WorkRoutes.subjects is given null as its third argument, and the subjects list is taken from
     * the response. If a query for one kind gets back a mix of that kind and others, only the
     * matching entries remain. If none match, the result is an empty list.
     */
    override suspend fun subjects(kind: CrmSubjectKind, query: String): List<CrmSubjectWire> =
        client.call(WorkRoutes.subjects(kind, query, null)).subjects
            // Keep only subjects of the requested kind.
            .filter { it.kind == kind }
}
