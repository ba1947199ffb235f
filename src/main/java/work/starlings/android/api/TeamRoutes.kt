/*
 * Declares the Route values behind the team roster and person-to-person threads: loading peers,
 * threads and messages, opening threads, sending and changing messages, and per-thread state such
 * as mute, archive and read. peers, threads and openChannel are vals built once with the object,
 * while the rest are functions that serialize a contracts request type into a JSON body on each
 * call. All four ways of opening a thread go through the private opening helper, so they share
 * POST /threads, ThreadResponse decoding, the error label and the THREAD_OPEN invalidation entry,
 * and differ only in body. Optional Instant arguments are converted with toEpochMilli, and null
 * stays null.
 */
package work.starlings.android.api

import java.time.Instant
import work.starlings.contracts.Acknowledgement
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.MessageEditResponse
import work.starlings.contracts.MessageReactionsResponse
import work.starlings.contracts.MessageWithdrawResponse
import work.starlings.contracts.Patch
import work.starlings.contracts.PeerDoNotDisturbRequest
import work.starlings.contracts.PeerDoNotDisturbResponse
import work.starlings.contracts.PeerHeartbeatRequest
import work.starlings.contracts.PeerIntent
import work.starlings.contracts.PeerIntentRequest
import work.starlings.contracts.PeerIntentResponse
import work.starlings.contracts.PeersResponse
import work.starlings.contracts.SentMessageResponse
import work.starlings.contracts.ThreadArchiveRequest
import work.starlings.contracts.ThreadChannelOpenRequest
import work.starlings.contracts.ThreadEditRequest
import work.starlings.contracts.ThreadGroupOpenRequest
import work.starlings.contracts.ThreadHandoff
import work.starlings.contracts.ThreadMessagesQuery
import work.starlings.contracts.ThreadMessagesResponse
import work.starlings.contracts.ThreadMuteRequest
import work.starlings.contracts.ThreadOpenRequest
import work.starlings.contracts.ThreadReactionRequest
import work.starlings.contracts.ThreadReadRequest
import work.starlings.contracts.ThreadResponse
import work.starlings.contracts.ThreadSendRef
import work.starlings.contracts.ThreadSendRequest
import work.starlings.contracts.ThreadSubjectOpenRequest
import work.starlings.contracts.ThreadsResponse

/** Who else is in the team, and the conversations between people: the chat surface's data. */
object TeamRoutes {
    /**
     * Being a val, this Route is created once when TeamRoutes initializes and reused on every
     * call; its snapshotKey is "peers".
     */
    val peers: Route<PeersResponse> = Route("GET", listOf("peers"),
        answer = Answer.Wire(PeersResponse.serializer()),
        errorLabel = "Couldn\u2019t load your team",
        snapshotKey = "peers")

    /**
     * Like peers, a single shared Route with no parameters, given the snapshotKey "threads".
     */
    val threads: Route<ThreadsResponse> = Route("GET", listOf("threads"),
        answer = Answer.Wire(ThreadsResponse.serializer()),
        errorLabel = "Couldn\u2019t load your conversations",
        snapshotKey = "threads")

    /**
     * The body is the JSON of a default ThreadChannelOpenRequest, serialized once at
     * initialization, since openChannel is a val and not a function.
     */
    val openChannel: Route<ThreadResponse> = opening(
        json(ThreadChannelOpenRequest.serializer(), ThreadChannelOpenRequest()))

    /**
     * The argument is placed in the request field named timezone, and the reply is decoded as an
     * Acknowledgement.
     */
    fun heartbeat(timeZone: String) = Route("POST", listOf("owner", "heartbeat"),
        body = json(PeerHeartbeatRequest.serializer(), PeerHeartbeatRequest(timezone = timeZone)),
        answer = Answer.Wire(Acknowledgement.serializer()),
        errorLabel = "Couldn\u2019t check in")

    /**
     * A null until is passed through as null millis; an Instant one second after the epoch is sent
     * as 1000.
     */
    fun doNotDisturb(until: Instant?): Route<PeerDoNotDisturbResponse> = Route("POST", listOf("peers", "dnd"),
        body = json(PeerDoNotDisturbRequest.serializer(),
            PeerDoNotDisturbRequest(until?.toEpochMilli())),
        answer = Answer.Wire(PeerDoNotDisturbResponse.serializer()),
        errorLabel = "Couldn\u2019t change your status")

    /**
     * Unlike doNotDisturb, the millis are wrapped with Patch.ifSome rather than passed as a plain
     * nullable, while intent itself may be null and goes into the request as given.
     */
    fun intent(intent: PeerIntent?, until: Instant?): Route<PeerIntentResponse> = Route("POST", listOf("peers", "intent"),
        body = json(PeerIntentRequest.serializer(),
            PeerIntentRequest(intent, Patch.ifSome(until?.toEpochMilli()))),
        answer = Answer.Wire(PeerIntentResponse.serializer()),
        errorLabel = "Couldn\u2019t change your status")

    /**
     * Overload resolution picks this form for a single email, producing a ThreadOpenRequest body.
     */
    fun open(peerEmail: String): Route<ThreadResponse> = opening(
        json(ThreadOpenRequest.serializer(), ThreadOpenRequest(peerEmail)))

    /**
     * A list of emails selects this overload and a ThreadGroupOpenRequest body instead.
     */
    fun open(peerEmails: List<String>): Route<ThreadResponse> = opening(
        json(ThreadGroupOpenRequest.serializer(), ThreadGroupOpenRequest(peerEmails)))

    /**
     * Opens a thread tied to a CRM subject by kind and id, through the same opening helper.
     */
    fun openSubject(kind: CrmSubjectKind, subjectId: String): Route<ThreadResponse> = opening(
        json(ThreadSubjectOpenRequest.serializer(), ThreadSubjectOpenRequest(kind, subjectId)))

    /**
     * Shared by every thread-opening route, so changing the path, decoder, label or invalidation
     * here changes all four at once.
     */
    private fun opening(body: String) = Route("POST", listOf("threads"),
        body = body,
        answer = Answer.Wire(ThreadResponse.serializer()),
        errorLabel = "Couldn\u2019t open that conversation",
        snapshotInvalidations = listOf(SnapshotWrite.THREAD_OPEN))

    /**
     * Both before and limit default to null, so a caller can pass only the thread id;
     * ThreadMessagesQuery turns whichever values are given into query items.
     */
    fun messages(
        threadId: String,
        before: String? = null,
        limit: Long? = null,
    ): Route<ThreadMessagesResponse> = Route("GET", listOf("threads", threadId, "messages"),
        query = ThreadMessagesQuery(before, limit = limit).queryItems(),
        answer = Answer.Wire(ThreadMessagesResponse.serializer()),
        errorLabel = "Couldn\u2019t load this conversation")

    /**
     * Empty lists are turned into null, so passing an empty list and omitting the argument produce
     * the same request; replyToMessageId is wrapped with Patch.ifSome.
     */
    fun send(
        threadId: String,
        text: String,
        refs: List<ThreadSendRef> = emptyList(),
        mentions: List<String> = emptyList(),
        attachments: List<String> = emptyList(),
        replyToMessageId: String? = null,
        handoff: ThreadHandoff? = null,
    ) = Route("POST", listOf("threads", threadId, "messages"),
        body = json(ThreadSendRequest.serializer(),
            ThreadSendRequest(
                text = text,
                refs = refs.ifEmpty { null },
                mentions = mentions.ifEmpty { null },
                attachments = attachments.ifEmpty { null },
                replyToMessageId = Patch.ifSome(replyToMessageId),
                handoff = handoff,
            )),
        answer = Answer.Wire(SentMessageResponse.serializer()),
        errorLabel = "Couldn\u2019t send that message",
        snapshotInvalidations = listOf(SnapshotWrite.THREAD_MESSAGE))

    /**
     * The emoji travels in a ThreadReactionRequest body, and the reply is decoded as
     * MessageReactionsResponse.
     */
    fun react(threadId: String, messageId: String, emoji: String) = Route("POST",
        listOf("threads", threadId, "messages", messageId, "reactions"),
        body = json(ThreadReactionRequest.serializer(), ThreadReactionRequest(emoji)),
        answer = Answer.Wire(MessageReactionsResponse.serializer()),
        errorLabel = "Couldn\u2019t react to that message")

    /**
     * Uses PATCH on the message's own path with only the new text in the body.
     */
    fun edit(threadId: String, messageId: String, text: String) = Route("PATCH",
        listOf("threads", threadId, "messages", messageId),
        body = json(ThreadEditRequest.serializer(), ThreadEditRequest(text)),
        answer = Answer.Wire(MessageEditResponse.serializer()),
        errorLabel = "Couldn\u2019t edit that message")

    /**
     * DELETE on the same message path as edit, with no body; the reply still decodes as
     * MessageWithdrawResponse.
     */
    fun withdraw(threadId: String, messageId: String) = Route("DELETE",
        listOf("threads", threadId, "messages", messageId),
        answer = Answer.Wire(MessageWithdrawResponse.serializer()),
        errorLabel = "Couldn\u2019t withdraw that message")

    /**
     * A null until sends null millis; this route and the archive and read routes all list
     * SnapshotWrite.THREAD_STATE.
     */
    fun mute(threadId: String, until: Instant?) = Route("POST", listOf("threads", threadId, "mute"),
        body = json(ThreadMuteRequest.serializer(), ThreadMuteRequest(until?.toEpochMilli())),
        answer = Answer.Wire(Acknowledgement.serializer()),
        errorLabel = "Couldn\u2019t mute that conversation",
        snapshotInvalidations = listOf(SnapshotWrite.THREAD_STATE))

    /**
     * One route covers both directions: the archived flag in the body decides whether the thread
     * is archived or restored.
     */
    fun archive(threadId: String, archived: Boolean) = Route("POST", listOf("threads", threadId, "archive"),
        body = json(ThreadArchiveRequest.serializer(), ThreadArchiveRequest(archived)),
        answer = Answer.Wire(Acknowledgement.serializer()),
        errorLabel = "Couldn\u2019t archive that conversation",
        snapshotInvalidations = listOf(SnapshotWrite.THREAD_STATE))

    /**
     * The body is the JSON of a default-constructed ThreadReadRequest, so only the thread id in
     * the path varies between calls.
     */
    fun markRead(threadId: String) = Route("POST", listOf("threads", threadId, "read"),
        body = json(ThreadReadRequest.serializer(), ThreadReadRequest()),
        answer = Answer.Wire(Acknowledgement.serializer()),
        errorLabel = "Couldn\u2019t mark as read",
        snapshotInvalidations = listOf(SnapshotWrite.THREAD_STATE))
}
