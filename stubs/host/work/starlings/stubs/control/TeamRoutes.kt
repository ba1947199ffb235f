/*
 * Stand-in control service, the Team tab's routes: the roster with presence (heartbeat, do not
 * disturb, intent, appear offline, in a meeting while the member's room holds one), waves and
 * calls, conversations (the team channel, 1:1s, groups, subject channels) with their messages,
 * reactions, edits, withdrawals, read, mute and archive state, attachments (staged, uploaded,
 * downloaded), avatars, link previews, question answers and release cards, plus the decisions and
 * other members' work the thread and About sheet reach. In memory, answering in the contracts' wire
 * format. Agents are members of kind agent in [TeamDesk.agents]; what an agent says (a reply, a
 * question, a release request) is posted with [TeamDesk.post] by whoever runs the stand-in.
 */
package work.starlings.stubs.control

import java.util.UUID
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import work.starlings.contracts.Acknowledgement
import work.starlings.contracts.AttachmentStageRequest
import work.starlings.contracts.AttachmentStagedResponse
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.CrmDecision
import work.starlings.contracts.CrmDecisionCreate
import work.starlings.contracts.CrmDecisionResponse
import work.starlings.contracts.CrmMyWorkResponse
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.DecisionSource
import work.starlings.contracts.IncomingRing
import work.starlings.contracts.LinkPreviewResponse
import work.starlings.contracts.MessageEditResponse
import work.starlings.contracts.MessageReactionsResponse
import work.starlings.contracts.MessageWithdrawResponse
import work.starlings.contracts.PeerAppearOfflineRequest
import work.starlings.contracts.PeerAppearOfflineResponse
import work.starlings.contracts.PeerCallRequest
import work.starlings.contracts.PeerDoNotDisturbRequest
import work.starlings.contracts.PeerDoNotDisturbResponse
import work.starlings.contracts.PeerHeartbeatRequest
import work.starlings.contracts.PeerIntent
import work.starlings.contracts.PeerIntentRequest
import work.starlings.contracts.PeerIntentResponse
import work.starlings.contracts.PeerKindValue
import work.starlings.contracts.PeerRingRequest
import work.starlings.contracts.PeerStatusValue
import work.starlings.contracts.PeerWire
import work.starlings.contracts.PeersResponse
import work.starlings.contracts.RingKind
import work.starlings.contracts.SentMessageResponse
import work.starlings.contracts.ThreadArchiveRequest
import work.starlings.contracts.ThreadAudience
import work.starlings.contracts.ThreadEditRequest
import work.starlings.contracts.ThreadGroupOpenRequest
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadMessageAttachment
import work.starlings.contracts.ThreadMessageReaction
import work.starlings.contracts.ThreadMessageRef
import work.starlings.contracts.ThreadMessageRefKind
import work.starlings.contracts.ThreadMessageType
import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadMessagesResponse
import work.starlings.contracts.ThreadMuteRequest
import work.starlings.contracts.ThreadOpenRequest
import work.starlings.contracts.ThreadPeer
import work.starlings.contracts.ThreadQuestion
import work.starlings.contracts.ThreadQuestionAnswer
import work.starlings.contracts.ThreadQuestionAnswerRequest
import work.starlings.contracts.ThreadQuestionAnswerResponse
import work.starlings.contracts.ThreadQuestionMode
import work.starlings.contracts.ThreadReactionRequest
import work.starlings.contracts.ThreadReleaseAction
import work.starlings.contracts.ThreadReleaseRequest
import work.starlings.contracts.ThreadReleaseState
import work.starlings.contracts.ThreadReleaseStatus
import work.starlings.contracts.ThreadReleaseUpdateRequest
import work.starlings.contracts.ThreadReleaseUpdateResponse
import work.starlings.contracts.ThreadResponse
import work.starlings.contracts.ThreadSendRequest
import work.starlings.contracts.ThreadSubjectOpenRequest
import work.starlings.contracts.ThreadSummaryWire
import work.starlings.contracts.ThreadsResponse
import work.starlings.contracts.wireJson
import work.starlings.stubs.control.ControlService.Owner
import work.starlings.stubs.control.ControlService.Refused

/** What the Team routes know, in memory. */
class TeamDesk(private val service: ControlService) {
    /** One member's presence as their devices and choices set it. */
    class Presence {
        var lastSeenAt = 0L
        var timezone: String? = null
        var dndUntil: Long? = null
        var intent: PeerIntent? = null
        var intentUntil: Long? = null
        var invisible = false
        /** An agent at work, until then. */
        var busyUntil: Long? = null
        var avatarUpdatedAt: Long? = null
    }

    class Thread(val id: String, val kind: ThreadKind, val members: List<String>?, val title: String?, val subject: Pair<CrmSubjectKind, String>? = null) {
        val messages = mutableListOf<ThreadMessageWire>()
        val lastRead = mutableMapOf<String, Long>()
        val mutedUntil = mutableMapOf<String, Long?>()
        val archivedAt = mutableMapOf<String, Long?>()
    }

    /** Agents on the team beside the workspace's members. */
    val agents = mutableListOf<Owner>()
    /** What each agent published about itself, by email. */
    val manifests = mutableMapOf<String, work.starlings.contracts.AgentManifestWire>()
    val presence = mutableMapOf<String, Presence>()
    /** The ring waiting for each member, by their email. */
    val rings = mutableMapOf<String, IncomingRing>()
    val threads = LinkedHashMap<String, Thread>()
    /** Staged and uploaded files, by attachment id: what they are and, once uploaded, their bytes. */
    val files = mutableMapOf<String, Pair<ThreadMessageAttachment, ByteArray?>>()
    /** Members' pictures, by email. */
    val avatars = mutableMapOf<String, ByteArray>()
    val decisions = mutableListOf<CrmDecision>()

    fun now(): Long = System.currentTimeMillis() + service.offsetSeconds * 1000

    fun presenceOf(email: String) = presence.getOrPut(email.lowercase()) { Presence() }

    private fun person(email: String): Owner? = (service.members + agents).firstOrNull { it.email.equals(email, true) }

    fun isAgent(email: String) = agents.any { it.email.equals(email, true) }

    /** A member as [viewer] sees them: their own row shows what they chose; others see them offline while invisible. */
    fun peer(owner: Owner, viewer: Owner): PeerWire {
        val p = presenceOf(owner.email)
        val now = now()
        val agent = isAgent(owner.email)
        val room = if (agent) null else roomSlug(owner)
        val meeting = room?.let { service.calls.room(it)?.meeting }
        val hidden = p.invisible && owner != viewer
        val status = when {
            agent -> if ((p.busyUntil ?: 0) > now) PeerStatusValue.BUSY else PeerStatusValue.AVAILABLE
            hidden -> PeerStatusValue.OFFLINE
            (p.dndUntil ?: 0) > now -> PeerStatusValue.DND
            meeting != null -> PeerStatusValue.IN_MEETING
            now - p.lastSeenAt < 120_000 -> PeerStatusValue.AVAILABLE
            else -> PeerStatusValue.OFFLINE
        }
        return PeerWire(
            email = owner.email, name = owner.name,
            kind = if (agent) PeerKindValue.AGENT else PeerKindValue.HUMAN,
            roomSlug = room, inRoomSlug = room.takeIf { meeting != null },
            status = status, lastSeenAt = if (hidden) 0 else p.lastSeenAt, clients = emptyList(),
            busyUntil = p.busyUntil, dndUntil = p.dndUntil.takeUnless { hidden },
            intent = p.intent.takeIf { !hidden && (p.intentUntil ?: Long.MAX_VALUE) > now }, intentUntil = p.intentUntil.takeUnless { hidden },
            invisible = p.invisible && owner == viewer, avatarUpdatedAt = p.avatarUpdatedAt,
            participants = if (meeting != null) 1 else 0, isSelf = owner == viewer, timezone = p.timezone,
            manifest = manifests[owner.email],
        )
    }

    fun peers(viewer: Owner) = PeersResponse(
        now(), (service.members + agents).map { peer(it, viewer) },
        rings[viewer.email.lowercase()]?.takeIf { it.expiresAt > now() },
    )

    fun ring(caller: Owner, email: String, kind: RingKind) {
        val to = person(email) ?: throw Refused(404, null, "They aren’t on this team.")
        if (to == caller || isAgent(to.email)) throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "They can’t be rung.")
        val now = now()
        rings[to.email.lowercase()] = IncomingRing(kind, caller.email, caller.name, roomSlug(caller), now, now + 45_000)
    }

    fun isMember(thread: Thread, viewer: Owner) = thread.members?.any { it.equals(viewer.email, true) } ?: true

    fun thread(id: String, viewer: Owner): Thread =
        threads[id]?.takeIf { isMember(it, viewer) } ?: throw Refused(404, null, "That conversation is gone.")

    /** The conversation between exactly these people, opened if there is none yet. */
    fun direct(viewer: Owner, emails: List<String>): Thread {
        val people = (emails.map { person(it)?.email ?: throw Refused(404, null, "$it isn’t on this team.") } + viewer.email)
            .map { it.lowercase() }.distinct().sorted()
        return threads.values.firstOrNull { it.kind == ThreadKind.DM && it.members == people }
            ?: Thread(UUID.randomUUID().toString(), ThreadKind.DM, people, null).also { threads[it.id] = it }
    }

    fun channel(kind: ThreadKind, subject: Pair<CrmSubjectKind, String>?, title: String?): Thread =
        threads.values.firstOrNull { it.kind == kind && it.subject == subject }
            ?: Thread(UUID.randomUUID().toString(), kind, null, title, subject).also { threads[it.id] = it }

    /** A message as [viewer] sees it: whether it is theirs, and which reactions are. */
    fun seen(message: ThreadMessageWire, viewer: Owner) = message.copy(
        isMine = message.senderEmail.equals(viewer.email, true),
        reactions = message.reactions?.map { it.copy(isMine = it.reactors.any { r -> r.equals(viewer.email, true) }) },
    )

    fun summary(thread: Thread, viewer: Owner): ThreadSummaryWire {
        val me = viewer.email.lowercase()
        // The member's own thread (notes to self) names them as its peer.
        val others = thread.members?.filter { it != me }?.ifEmpty { listOf(me) }?.map { ThreadPeer(it, person(it)?.name, if (isAgent(it)) PeerKindValue.AGENT else PeerKindValue.HUMAN) }
        val last = thread.messages.lastOrNull()
        val lastRead = thread.lastRead[me] ?: 0L
        val fresh = thread.messages.filter { it.sentAt > lastRead && !it.senderEmail.equals(me, true) }
        return ThreadSummaryWire(
            id = thread.id, kind = thread.kind, audience = ThreadAudience.MEMBERS, title = thread.title,
            peerEmail = others?.singleOrNull()?.email, peerName = others?.singleOrNull()?.name, peers = others,
            lastMessageAt = last?.sentAt, lastMessagePreview = last?.text?.take(120), lastSenderEmail = last?.senderEmail,
            unread = fresh.isNotEmpty(), lastReadAt = lastRead,
            hasMention = fresh.any { m -> m.mentions.orEmpty().any { it.equals(me, true) } },
            mutedUntil = thread.mutedUntil[me], archivedAt = thread.archivedAt[me],
        )
    }

    /** Posts [text] into [thread] as [sender] — a member, or an agent played by whoever runs the stand-in. */
    fun post(
        thread: Thread,
        sender: Owner,
        text: String,
        type: ThreadMessageType = ThreadMessageType.TEXT,
        mentions: List<String>? = null,
        attachments: List<ThreadMessageAttachment>? = null,
        replyTo: String? = null,
        refs: List<ThreadMessageRef>? = null,
        question: ThreadQuestion? = null,
        answer: ThreadQuestionAnswer? = null,
        release: ThreadReleaseRequest? = null,
    ): ThreadMessageWire {
        val sentAt = maxOf(now(), (thread.messages.lastOrNull()?.sentAt ?: 0) + 1)
        val message = ThreadMessageWire(
            id = UUID.randomUUID().toString(), threadId = thread.id, sentAt = sentAt, senderEmail = sender.email,
            senderName = sender.name, text = text, isMine = false, type = type, replyToMessageId = replyTo, refs = refs,
            mentions = mentions, attachments = attachments, question = question, questionAnswer = answer, releaseRequest = release,
        )
        thread.messages += message
        thread.lastRead[sender.email.lowercase()] = sentAt
        return message
    }

    fun replace(thread: Thread, id: String, change: (ThreadMessageWire) -> ThreadMessageWire): ThreadMessageWire {
        val index = thread.messages.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw Refused(404, null, "That message is gone.")
        return change(thread.messages[index]).also { thread.messages[index] = it }
    }
}

fun ControlService.teamRoutes(): TeamDesk {
    val desk = TeamDesk(this)
    fun invalid(message: String): Nothing = throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, message)
    fun ok() = json(Acknowledgement.serializer(), Acknowledgement(true))
    fun mine(thread: TeamDesk.Thread, id: String, owner: Owner): ThreadMessageWire =
        thread.messages.firstOrNull { it.id == id }?.takeIf { it.senderEmail.equals(owner.email, true) && it.deletedAt == null }
            ?: throw Refused(403, null, "Only your own messages can change.")

    // — the roster and presence —
    route("GET", "/api/peers") { call -> json(PeersResponse.serializer(), desk.peers(call.signedIn)) }
    route("POST", "/api/owner/heartbeat") { call ->
        val beat = call.read(PeerHeartbeatRequest.serializer())
        desk.presenceOf(call.signedIn.email).apply { lastSeenAt = desk.now(); beat.timezone?.let { timezone = it } }
        ok()
    }
    route("POST", "/api/peers/dnd") { call ->
        val until = call.read(PeerDoNotDisturbRequest.serializer()).until
        desk.presenceOf(call.signedIn.email).dndUntil = until
        json(PeerDoNotDisturbResponse.serializer(), PeerDoNotDisturbResponse(until))
    }
    route("POST", "/api/peers/intent") { call ->
        val ask = call.read(PeerIntentRequest.serializer())
        desk.presenceOf(call.signedIn.email).apply { intent = ask.intent; intentUntil = ask.until.valueOrNull }
        json(PeerIntentResponse.serializer(), PeerIntentResponse(ask.intent, ask.until.valueOrNull))
    }
    route("POST", "/api/peers/appear-offline") { call ->
        val invisible = call.read(PeerAppearOfflineRequest.serializer()).invisible
        desk.presenceOf(call.signedIn.email).invisible = invisible
        json(PeerAppearOfflineResponse.serializer(), PeerAppearOfflineResponse(invisible))
    }
    route("POST", "/api/peers/ring") { call -> desk.ring(call.signedIn, call.read(PeerRingRequest.serializer()).peerEmail, RingKind.WAVE); ok() }
    route("POST", "/api/peers/call") { call -> desk.ring(call.signedIn, call.read(PeerCallRequest.serializer()).peerEmail, RingKind.CALL); ok() }
    route("POST", "/api/peers/ring/clear") { call -> desk.rings.remove(call.signedIn.email.lowercase()); ok() }
    route("GET", "/api/avatar") { call ->
        val picture = desk.avatars[call.query("email")?.lowercase()] ?: throw Refused(404, null, "No picture.")
        okio.Buffer().write(picture).let { mockwebserver3.MockResponse.Builder().setHeader("content-type", "image/png").body(it).build() }
    }

    // — conversations —
    route("GET", "/api/threads") { call ->
        val viewer = call.signedIn
        val mine = desk.threads.values.filter { desk.isMember(it, viewer) && (it.messages.isNotEmpty() || it.kind == ThreadKind.DM) }
        json(ThreadsResponse.serializer(), ThreadsResponse(mine.map { desk.summary(it, viewer) }.sortedByDescending { it.lastMessageAt ?: 0 }))
    }
    route("POST", "/api/threads") { call ->
        val viewer = call.signedIn
        val body = wireJson.parseToJsonElement(call.body).jsonObject
        val thread = when {
            "peer_email" in body -> desk.direct(viewer, listOf(call.read(ThreadOpenRequest.serializer()).peerEmail))
            "peer_emails" in body -> call.read(ThreadGroupOpenRequest.serializer()).peerEmails.also { if (it.isEmpty()) invalid("Name someone to talk to.") }
                .let { desk.direct(viewer, it) }
            "subject_id" in body -> call.read(ThreadSubjectOpenRequest.serializer()).let { open ->
                val kind = open.kind ?: CrmSubjectKind.PROJECT
                val title = work.subjects.firstOrNull { it.kind == kind && it.id == open.subjectId }?.title
                desk.channel(ThreadKind.of(kind.value), kind to open.subjectId, title)
            }
            else -> desk.channel(ThreadKind.TEAM, null, null)
        }
        json(ThreadResponse.serializer(), ThreadResponse(desk.summary(thread, viewer)))
    }
    route("GET", "/api/threads/{id}/messages") { call ->
        val viewer = call.signedIn
        val thread = desk.thread(call.param("id"), viewer)
        val limit = call.query("limit")?.toIntOrNull() ?: 50
        val before = call.query("before")?.let { cursor -> thread.messages.indexOfFirst { it.id == cursor } } ?: thread.messages.size
        val page = thread.messages.subList(maxOf(0, before - limit), maxOf(0, before))
        val older = page.firstOrNull()?.id?.takeIf { before - limit > 0 }
        json(ThreadMessagesResponse.serializer(), ThreadMessagesResponse(desk.summary(thread, viewer), page.map { desk.seen(it, viewer) }, older))
    }
    route("POST", "/api/threads/{id}/messages") { call ->
        val viewer = call.signedIn
        val thread = desk.thread(call.param("id"), viewer)
        val send = call.read(ThreadSendRequest.serializer())
        val files = send.attachments.orEmpty().map { id -> desk.files[id]?.takeIf { it.second != null }?.first ?: invalid("That file hasn’t been uploaded.") }
        if (send.text.isNullOrBlank() && files.isEmpty()) invalid("Say something first.")
        val replyTo = send.replyToMessageId.valueOrNull?.also { id -> if (thread.messages.none { it.id == id }) invalid("That message is gone.") }
        val refs = send.refs?.map { ThreadMessageRef(ThreadMessageRefKind(it.kind.value), it.id) }
        val message = desk.post(thread, viewer, send.text.orEmpty(), mentions = send.mentions, attachments = files.ifEmpty { null }, replyTo = replyTo, refs = refs)
        json(SentMessageResponse.serializer(), SentMessageResponse(desk.seen(message, viewer)))
    }
    route("POST", "/api/threads/{id}/messages/{message}/reactions") { call ->
        val viewer = call.signedIn
        val thread = desk.thread(call.param("id"), viewer)
        val emoji = call.read(ThreadReactionRequest.serializer()).emoji
        val changed = desk.replace(thread, call.param("message")) { message ->
            val current = message.reactions.orEmpty().associate { it.emoji to it.reactors }.toMutableMap()
            val reactors = current[emoji].orEmpty()
            current[emoji] = if (reactors.any { it.equals(viewer.email, true) }) reactors.filterNot { it.equals(viewer.email, true) } else reactors + viewer.email
            message.copy(reactions = current.filterValues { it.isNotEmpty() }.map { (e, who) -> ThreadMessageReaction(e, who.size.toLong(), false, who) })
        }
        json(MessageReactionsResponse.serializer(), MessageReactionsResponse(changed.id, desk.seen(changed, viewer).reactions.orEmpty()))
    }
    route("PATCH", "/api/threads/{id}/messages/{message}") { call ->
        val viewer = call.signedIn
        val thread = desk.thread(call.param("id"), viewer)
        val text = call.read(ThreadEditRequest.serializer()).text.trim().ifEmpty { invalid("Say something first.") }
        mine(thread, call.param("message"), viewer)
        val edited = desk.replace(thread, call.param("message")) { it.copy(text = text, editedAt = desk.now()) }
        json(MessageEditResponse.serializer(), MessageEditResponse(edited.id, edited.text, edited.editedAt!!))
    }
    route("DELETE", "/api/threads/{id}/messages/{message}") { call ->
        val viewer = call.signedIn
        val thread = desk.thread(call.param("id"), viewer)
        mine(thread, call.param("message"), viewer)
        val gone = desk.replace(thread, call.param("message")) { it.copy(text = "", attachments = null, deletedAt = desk.now()) }
        json(MessageWithdrawResponse.serializer(), MessageWithdrawResponse(gone.id, gone.deletedAt!!))
    }
    route("POST", "/api/threads/{id}/read") { call ->
        val thread = desk.thread(call.param("id"), call.signedIn)
        thread.lastRead[call.signedIn.email.lowercase()] = thread.messages.lastOrNull()?.sentAt ?: desk.now()
        ok()
    }
    route("POST", "/api/threads/{id}/mute") { call ->
        desk.thread(call.param("id"), call.signedIn).mutedUntil[call.signedIn.email.lowercase()] = call.read(ThreadMuteRequest.serializer()).until
        ok()
    }
    route("POST", "/api/threads/{id}/archive") { call ->
        val archived = call.read(ThreadArchiveRequest.serializer()).archived
        desk.thread(call.param("id"), call.signedIn).archivedAt[call.signedIn.email.lowercase()] = if (archived) desk.now() else null
        ok()
    }

    // — files —
    route("POST", "/api/threads/{id}/attachments") { call ->
        val thread = desk.thread(call.param("id"), call.signedIn)
        val stage = call.read(AttachmentStageRequest.serializer())
        if (stage.bytes !in 1..25L * 1024 * 1024) invalid("That file is too large.")
        val file = ThreadMessageAttachment(UUID.randomUUID().toString(), stage.name, stage.contentType, stage.bytes, stage.width, stage.height)
        desk.files[file.id] = file to null
        json(AttachmentStagedResponse.serializer(), AttachmentStagedResponse(file, "/api/threads/${thread.id}/attachments/${file.id}"))
    }
    route("PUT", "/api/threads/{id}/attachments/{file}") { call ->
        desk.thread(call.param("id"), call.signedIn)
        val (file, _) = desk.files[call.param("file")] ?: throw Refused(404, null, "That file is gone.")
        if (call.bytes.size.toLong() != file.bytes) invalid("The upload doesn’t match what was staged.")
        desk.files[file.id] = file to call.bytes
        empty()
    }
    route("GET", "/api/threads/{id}/attachments/{file}") { call ->
        desk.thread(call.param("id"), call.signedIn)
        val (file, bytes) = desk.files[call.param("file")]?.takeIf { it.second != null } ?: throw Refused(404, null, "That file is gone.")
        mockwebserver3.MockResponse.Builder().setHeader("content-type", file.contentType).body(okio.Buffer().write(bytes!!)).build()
    }
    route("GET", "/api/link-preview") { call ->
        val url = call.query("url")?.takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: invalid("That is not a web link.")
        json(LinkPreviewResponse.serializer(), LinkPreviewResponse(preview(url, calls.previewReader).copy(domain = url.toHttpUrlOrNull()?.host.orEmpty())))
    }

    // — what agents ask in a thread —
    route("POST", "/api/threads/{id}/questions/{message}/answer") { call ->
        val viewer = call.signedIn
        val thread = desk.thread(call.param("id"), viewer)
        val asked = thread.messages.firstOrNull { it.id == call.param("message") }?.question ?: throw Refused(404, null, "That question is gone.")
        val ids = call.read(ThreadQuestionAnswerRequest.serializer()).optionIds
        val options = ids.map { id -> asked.options.firstOrNull { it.id == id } ?: invalid("That isn’t one of the options.") }
        if (options.isEmpty() || (asked.mode == ThreadQuestionMode.SINGLE && options.size > 1)) invalid("Choose one.")
        val answered = thread.messages.any { it.questionAnswer?.questionMessageId == call.param("message") && it.deletedAt == null }
        val labels = options.map { it.label }
        val message = if (answered) thread.messages.last { it.questionAnswer?.questionMessageId == call.param("message") }
        else desk.post(thread, viewer, labels.joinToString(", "), answer = ThreadQuestionAnswer(call.param("message"), ids, labels))
        json(ThreadQuestionAnswerResponse.serializer(), ThreadQuestionAnswerResponse(desk.seen(message, viewer), !answered))
    }
    route("POST", "/api/threads/{id}/releases/{message}") { call ->
        val viewer = call.signedIn
        val thread = desk.thread(call.param("id"), viewer)
        val action = call.read(ThreadReleaseUpdateRequest.serializer()).action
        val now = desk.now()
        val changed = desk.replace(thread, call.param("message")) { message ->
            val request = message.releaseRequest ?: throw Refused(404, null, "That card is gone.")
            val state = message.releaseState
            message.copy(
                releaseState = when (action) {
                    // The card tells of the release Keep approved: its vault and its end.
                    ThreadReleaseAction.APPROVE -> state ?: (keep.releases[request.requestId.lowercase()] ?: invalid("Keep holds no such release.")).let {
                        ThreadReleaseState(ThreadReleaseStatus.APPROVED, viewer.email, viewer.name, now, java.time.Instant.parse(it.expiresAt).toEpochMilli(), it.vaultId, request.item)
                    }
                    ThreadReleaseAction.END -> (state ?: invalid("That release was never approved."))
                        .copy(status = ThreadReleaseStatus.ENDED, endedAt = now, endedByEmail = viewer.email)
                },
            )
        }
        json(ThreadReleaseUpdateResponse.serializer(), ThreadReleaseUpdateResponse(desk.seen(changed, viewer)))
    }

    // — what a message becomes elsewhere, and a colleague's work —
    route("POST", "/api/crm/decisions") { call ->
        val viewer = call.signedIn
        val create = call.read(CrmDecisionCreate.serializer())
        if (create.body.isBlank()) invalid("A decision needs words.")
        val decision = CrmDecision(
            UUID.randomUUID().toString(), create.subjectKind ?: CrmSubjectKind.PROJECT, create.subjectId, create.body,
            create.source ?: DecisionSource.MANUAL, create.sourceRef.valueOrNull, create.goalId.valueOrNull,
            viewer.sub, viewer.name, viewer.email, java.time.Instant.ofEpochMilli(desk.now()).toString(),
        )
        desk.decisions += decision
        json(CrmDecisionResponse.serializer(), CrmDecisionResponse(decision), 201)
    }
    route("GET", "/api/crm/work") { call ->
        val email = call.query("assignee_email") ?: invalid("Whose work?")
        val tasks = work.tasks.values.filter { it.assigneeEmail.equals(email, true) && it.status !in setOf("completed", "cancelled", "declined", "proposed") }
        json(CrmMyWorkResponse.serializer(), CrmMyWorkResponse(tasks.map(work::mine), emptyList(), tasks.isNotEmpty() || (members + desk.agents).any { it.email.equals(email, true) }, null))
    }
    return desk
}
