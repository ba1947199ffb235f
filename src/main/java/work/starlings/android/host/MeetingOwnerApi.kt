package work.starlings.android.host

import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.MeetingCategoryResponse
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.contracts.TranscriptViewResponse

/**
 * The host's channel to one meeting: transcript, category and the housekeeping
 * that lowers hands and moderates participants.
 */
interface MeetingOwnerApi {

    suspend fun transcript(room: String, meetingId: String): TranscriptViewResponse

    suspend fun category(room: String, meetingId: String): MeetingCategoryResponse

    /**
     * The update is built by MeetingFiling.update, which sets at most one id field.
     */
    suspend fun setCategory(
        room: String,
        meetingId: String,
        update: MeetingCategoryUpdate,
    ): MeetingCategoryResponse

    /** The records of the given kind that a category subject can be drawn from, matched by query. */
    suspend fun subjects(kind: CrmSubjectKind, query: String): List<CrmSubjectWire>

    /** Lowers every raised hand in the meeting. */
    suspend fun lowerAllHands(room: String, meetingId: String)

    /**
     * identity names the remote participant acted on. Moderation.canModerate holds the
     * host-and-not-local rule for this and the next two calls.
     */
    suspend fun mute(room: String, meetingId: String, identity: String)

    /**
     * Moderation.isSharing looks for a tile key of this identity followed by ":screen".
     */
    suspend fun stopScreenShare(room: String, meetingId: String, identity: String)

    suspend fun remove(room: String, meetingId: String, identity: String)
}
