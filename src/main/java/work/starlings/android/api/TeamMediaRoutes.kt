/*
 * Builds Route descriptions for the chat's media and side requests; each function only assembles
 * an HTTP method, path segments, optional query items or JSON body, an Answer decoder and a
 * user-facing error label, and nothing is sent here. Attachment upload takes two calls in order:
 * stageAttachment posts the request, and the AttachmentStagedResponse it decodes supplies the path
 * that uploadAttachment turns back into segments for a PUT, so "/api/uploads/x/" becomes
 * ["uploads", "x"]. The two favorite routes share path, error text and the
 * SnapshotWrite.FAVORITE_SET entry, and differ in method and in how the target travels.
 */
package work.starlings.android.api

import work.starlings.contracts.AttachmentStageRequest
import work.starlings.contracts.AttachmentStagedResponse
import work.starlings.contracts.AvatarQuery
import work.starlings.contracts.FavoriteMutationResponseWire
import work.starlings.contracts.FavoriteRemoveResponseWire
import work.starlings.contracts.FavoriteTarget
import work.starlings.contracts.FavoriteTargetQuery
import work.starlings.contracts.FavoriteTargetQueryKind
import work.starlings.contracts.LinkPreviewQuery
import work.starlings.contracts.LinkPreviewResponse
import work.starlings.contracts.ThreadQuestionAnswerRequest
import work.starlings.contracts.ThreadQuestionAnswerResponse
import work.starlings.contracts.ThreadReleaseAction
import work.starlings.contracts.ThreadReleaseUpdateRequest
import work.starlings.contracts.ThreadReleaseUpdateResponse

/**
 * Everything beside the message conversation itself: avatars, attachments, link previews, favorites,
 * and answering thread questions or updating release cards.
 */
object TeamMediaRoutes {
    /**
     * The version is sent as its decimal string in the query, so the same email with versionMs 5
     * and 6 gives two different query strings; Answer.None means no response body is decoded.
     */
    fun avatar(email: String, versionMs: Long): Route<Unit> = Route(
        method = "GET",
        paths = listOf("avatar"),
        query = AvatarQuery(email, versionMs.toString()).queryItems(),
        answer = Answer.None,
        errorLabel = "Couldn\u2019t load that picture",
    )

    /**
     * Each id becomes its own path segment, for example threadId "t1" and attachmentId "a9" give
     * threads/t1/attachments/a9, and with Answer.None the Route decodes nothing from the response.
     */
    fun attachment(threadId: String, attachmentId: String): Route<Unit> = Route(
        method = "GET",
        paths = listOf("threads", threadId, "attachments", attachmentId),
        answer = Answer.None,
        errorLabel = "Couldn\u2019t open that file",
        // Downloads get a longer timeout.
        requestTimeoutSeconds = 30.0,
    )

    /** Staging asks the server for an upload ticket; the bytes then go to the ticket's own path. */
    fun stageAttachment(threadId: String, request: AttachmentStageRequest): Route<AttachmentStagedResponse> = Route(
        method = "POST",
        paths = listOf("threads", threadId, "attachments"),
        body = json(AttachmentStageRequest.serializer(), request),
        answer = Answer.Wire(AttachmentStagedResponse.serializer()),
        errorLabel = "Couldn\u2019t prepare that file",
    )

    /**
     * The final step, against the ticket's own path, with a long timeout and a disk-streamed body.
     */
    fun uploadAttachment(uploadPath: String): Route<Unit> = Route(
        method = "PUT",
        paths = uploadPath.removePrefix("/api/").split('/').filter { it.isNotEmpty() },
        answer = Answer.None,
        errorLabel = "Couldn\u2019t upload that file",
        requestTimeoutSeconds = 120.0,
        diskBodied = true,
    )

    /**
     * The link goes into query items built by LinkPreviewQuery rather than into the path, and the
     * response is decoded as LinkPreviewResponse.
     */
    fun linkPreview(link: String): Route<LinkPreviewResponse> = Route(
        method = "GET",
        paths = listOf("link-preview"),
        query = LinkPreviewQuery(link).queryItems(),
        answer = Answer.Wire(LinkPreviewResponse.serializer()),
        errorLabel = "Couldn\u2019t read that link",
    )

    /**
     * The whole FavoriteTarget is serialized as the JSON body, while removeFavorite sends the same
     * target through the query instead.
     */
    fun addFavorite(target: FavoriteTarget): Route<FavoriteMutationResponseWire> = Route(
        method = "POST",
        paths = listOf("crm", "favorites"),
        body = json(FavoriteTarget.serializer(), target),
        answer = Answer.Wire(FavoriteMutationResponseWire.serializer()),
        errorLabel = "Couldn\u2019t update favorites",
        snapshotInvalidations = listOf(SnapshotWrite.FAVORITE_SET),
    )

    /**
     * This DELETE carries no body; the target's kind value is rewrapped as a
     * FavoriteTargetQueryKind and sent with targetRef as query items.
     */
    fun removeFavorite(target: FavoriteTarget): Route<FavoriteRemoveResponseWire> = Route(
        method = "DELETE",
        paths = listOf("crm", "favorites"),
        query = FavoriteTargetQuery(FavoriteTargetQueryKind(target.kind.value), target.targetRef).queryItems(),
        answer = Answer.Wire(FavoriteRemoveResponseWire.serializer()),
        errorLabel = "Couldn\u2019t update favorites",
        snapshotInvalidations = listOf(SnapshotWrite.FAVORITE_SET),
    )

    /** Submits the chosen options for a question message in a thread. */
    fun answerQuestion(
        threadId: String,
        messageId: String,
        optionIds: List<String>,
    ): Route<ThreadQuestionAnswerResponse> = Route(
        method = "POST",
        paths = listOf("threads", threadId, "questions", messageId, "answer"),
        body = json(ThreadQuestionAnswerRequest.serializer(), ThreadQuestionAnswerRequest(optionIds)),
        answer = Answer.Wire(ThreadQuestionAnswerResponse.serializer()),
        errorLabel = "Couldn\u2019t submit this answer",
    )

    /**
     * The message id is a path segment under releases, and the action is wrapped in a
     * ThreadReleaseUpdateRequest to form the JSON body.
     */
    fun updateRelease(
        threadId: String,
        messageId: String,
        action: ThreadReleaseAction,
    ): Route<ThreadReleaseUpdateResponse> = Route(
        method = "POST",
        paths = listOf("threads", threadId, "releases", messageId),
        body = json(ThreadReleaseUpdateRequest.serializer(), ThreadReleaseUpdateRequest(action)),
        answer = Answer.Wire(ThreadReleaseUpdateResponse.serializer()),
        errorLabel = "Couldn\u2019t update the card",
    )
}
