/*
 * Stand-in control service, the Work tab's routes: the inbox and what answers it (decision asks,
 * attention questions, proposed tasks, calendar invitations and events found in mail, meeting
 * follow-ups, sales touches, dismissals), quick notes, the member's own work, the unowned pool and
 * recently finished work, the team, tasks (a subject's list, one task, its card lines, delete),
 * goals, a project's board, its issues, their facets and the issue page, GitHub repositories and
 * linking them, issue images, subjects and the workspace's subject state. In memory, answering in the contracts' wire format. What the rest
 * of the workspace would put in the inbox (an agent's ask, a question, a forwarded mail, a booking)
 * is placed in [WorkDesk] by whoever runs the stand-in.
 */
package work.starlings.stubs.control

import java.time.Instant
import mockwebserver3.MockResponse
import java.util.UUID
import work.starlings.android.workspace.work.SubjectPipelines
import work.starlings.contracts.AttentionAnswer
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionResolveInput
import work.starlings.contracts.AttentionResolveInputAction
import work.starlings.contracts.AttentionResolveResponse
import work.starlings.contracts.AttentionSelectionMode
import work.starlings.contracts.AttentionState
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarEventRespondRequest
import work.starlings.contracts.CalendarEventResponse
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.CalendarSemanticRole
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.IssueImageResponse
import work.starlings.contracts.KindNames
import work.starlings.contracts.CrmProjectRepoResponse
import work.starlings.contracts.CrmProjectRepoCreate
import work.starlings.contracts.CrmGithubReposResponse
import work.starlings.contracts.CrmIssueLabel
import work.starlings.contracts.CrmIssueFacetsResponse
import work.starlings.contracts.CrmIssuesResponse
import work.starlings.contracts.GoalStatus
import work.starlings.contracts.CrmTasksResponse
import work.starlings.contracts.CrmTaskDeleteResponse
import work.starlings.contracts.CrmIssueUser
import work.starlings.contracts.CrmIssueUpdate
import work.starlings.contracts.CrmIssueDetailWire
import work.starlings.contracts.CrmIssueDetailResponse
import work.starlings.contracts.CrmIssueComment
import work.starlings.contracts.CrmGoalsResponse
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmBoardResponse
import work.starlings.contracts.CardLinesResponse
import work.starlings.contracts.CrmGithubLoginResponse
import work.starlings.contracts.CrmGithubLoginUpdate
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmIssueCreate
import work.starlings.contracts.CrmIssueResponse
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmMyWorkResponse
import work.starlings.contracts.CrmRecentlyClosedItemWire
import work.starlings.contracts.CrmRecentlyClosedKind
import work.starlings.contracts.CrmRecentlyClosedWorkResponse
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmSubjectsResponse
import work.starlings.contracts.CrmSubjectsResponseFacets
import work.starlings.contracts.CrmTaskCreate
import work.starlings.contracts.CrmTaskResponse
import work.starlings.contracts.CrmTaskUpdate
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.CrmTeamMember
import work.starlings.contracts.CrmTeamMemberKind
import work.starlings.contracts.CrmTeamResponse
import work.starlings.contracts.CrmUnownedSubject
import work.starlings.contracts.CrmUnownedWorkResponse
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.DecisionAskAnswerRequest
import work.starlings.contracts.DecisionAskResponse
import work.starlings.contracts.DecisionAskStatus
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxNoteItem
import work.starlings.contracts.InboxQuestionItem
import work.starlings.contracts.InboxRecentEntry
import work.starlings.contracts.InboxResponse
import work.starlings.contracts.InboxSalesItem
import work.starlings.contracts.InboxSource
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.InboxTaskItem
import work.starlings.contracts.InboxTaskSubjectRef
import work.starlings.contracts.InboxTaskSubjectRefKind
import work.starlings.contracts.MeetingFollowUpApprove
import work.starlings.contracts.MeetingFollowUpApproveResponse
import work.starlings.contracts.MeetingFollowUpApproveResponseMail
import work.starlings.contracts.Patch
import work.starlings.contracts.PendingCalendarEvent
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNoteCreate
import work.starlings.contracts.QuickNoteDeleteResponse
import work.starlings.contracts.QuickNotePromote
import work.starlings.contracts.QuickNotePromotion
import work.starlings.contracts.QuickNoteResponse
import work.starlings.contracts.QuickNoteSource
import work.starlings.contracts.QuickNoteState
import work.starlings.contracts.SubjectStateResponseWire
import work.starlings.contracts.SubjectStateResponseWireBoardHiddenStagesItem
import work.starlings.contracts.SubjectStateResponseWireHiddenKindsItem
import work.starlings.contracts.SubjectStateResponseWireInboxAvailableSourcesItem
import work.starlings.contracts.SubjectStateRow
import work.starlings.contracts.SubjectStateUpdate
import work.starlings.contracts.SubjectStateUpdateResponseWire
import work.starlings.contracts.UntriagedTouchWire
import work.starlings.contracts.WorkListPreferencesWire
import work.starlings.contracts.WorkListPreferencesWireGroup
import work.starlings.contracts.WorkListPreferencesWireSort
import work.starlings.contracts.WorkPreferencesUpdate
import work.starlings.contracts.source
import work.starlings.stubs.control.ControlService.Owner
import work.starlings.stubs.control.ControlService.Refused

/** What the Work routes know, in memory. */
class WorkDesk(private val service: ControlService) {
    val subjects = mutableListOf<CrmSubjectWire>()
    val tasks = LinkedHashMap<String, CrmTaskWire>()
    val issues = mutableListOf<CrmIssueWire>()
    /** The subject each unowned issue belongs to, by issue id. */
    val issueSubjects = mutableMapOf<String, CrmUnownedSubject>()
    /** The GitHub repositories linked to each project, by project id. */
    val repos = mutableMapOf<String, List<CrmGithubRepo>>()
    /** Agents on the team beside the workspace's members. */
    val agents = mutableListOf<CrmTeamMember>()
    val githubLogins = mutableMapOf<String, String>()
    val notes = LinkedHashMap<String, QuickNote>()
    val asks = LinkedHashMap<String, DecisionAsk>()
    val questions = LinkedHashMap<String, AttentionRequest>()
    /** Calendar events the member is invited to, and those they added. */
    val events = LinkedHashMap<String, CalendarEventWire>()
    val forwarded = LinkedHashMap<String, PendingCalendarEvent>()
    /** Meeting follow-ups waiting for approval, by meeting id. */
    val followUps = LinkedHashMap<String, InboxFollowUpItem>()
    val touches = LinkedHashMap<String, UntriagedTouchWire>()
    /** Inbox items of the kinds nothing here answers (bookings, mentions, comments, …) with their time, by key. */
    val items = LinkedHashMap<String, Pair<Long, InboxItem>>()
    val dismissed = mutableSetOf<String>()
    val recent = mutableListOf<InboxRecentEntry>()
    /** Approved follow-up mails, in order, as the service sent them. */
    val mails = mutableListOf<MeetingFollowUpApproveResponseMail>()
    var salesEnabled = false
    var hiddenKinds: List<String>? = null
    /** The names the workspace gives leads and projects; null leaves the app's own. */
    var kindNames: KindNames? = null
    val inboxSources = mutableMapOf<String, Boolean>()
    var boardHiddenStages = listOf<String>()
    var workList = WorkListPreferencesWire(WorkListPreferencesWireSort.ACTIVITY, WorkListPreferencesWireGroup.NONE, false)
    val states = LinkedHashMap<String, SubjectStateRow>()
    /** Goals, each with the project it belongs to. */
    val goals = mutableListOf<Pair<String, CrmGoal>>()
    /** Issue bodies and comments, by issue id. */
    val issueBodies = mutableMapOf<String, String>()
    val issueComments = mutableMapOf<String, MutableList<CrmIssueComment>>()
    /** The GitHub repositories the connected account can see, linked or not. */
    val githubRepos = mutableListOf<CrmGithubRepo>()
    /** Images attached to issues, by id. */
    val issueImages = mutableMapOf<String, ByteArray>()

    fun now(): Long = service.nowSeconds() * 1000
    fun stamp(): String = Instant.ofEpochMilli(now()).toString()
    private fun millis(iso: String?): Long = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L

    fun team(): List<CrmTeamMember> =
        service.members.map { CrmTeamMember(it.sub, it.name, it.email, githubLogins[it.email], CrmTeamMemberKind.PERSON) } + agents

    private fun subject(kind: CrmSubjectKind, id: String?): CrmSubjectWire? =
        id?.let { subjects.firstOrNull { s -> s.kind == kind && s.id == it } }

    /** The subject a task sits under: project, lead, event, organization, in that order. */
    private fun subjectOf(task: CrmTaskWire): CrmSubjectWire? =
        subject(CrmSubjectKind.PROJECT, task.projectId) ?: subject(CrmSubjectKind.LEAD, task.leadId)
            ?: subject(CrmSubjectKind.EVENT, task.eventId) ?: subject(CrmSubjectKind.ORGANIZATION, task.organizationId)

    fun mine(task: CrmTaskWire) = CrmMyTaskWire(
        task.id, task.title, task.notes, task.status, task.responsibleParty, task.dueDate, task.priority,
        task.projectId, task.leadId, task.eventId, task.organizationId, task.meetingId, task.signalsAccountId,
        task.contactId, subjectOf(task)?.title, task.githubOwner, task.githubRepo, task.githubIssueNumber, task.updatedAt,
    )

    private val finished = setOf("completed", "cancelled", "declined")

    private fun isOpen(task: CrmTaskWire) = task.status !in finished && task.status != "proposed"

    fun apply(task: CrmTaskWire, update: CrmTaskUpdate): CrmTaskWire {
        fun Patch<String>.or(old: String?): String? = when (this) {
            is Patch.Value -> value
            Patch.Null -> null
            Patch.Omit -> old
        }
        val assignee = when (val to = update.assignedTo) {
            is Patch.Value -> team().firstOrNull { it.id == to.value }
                ?: throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "Nobody on the team has that id")
            else -> null
        }
        var next = task.copy(
            title = update.title?.trim()?.ifEmpty { null } ?: task.title,
            notes = update.notes.or(task.notes),
            status = update.status?.value ?: task.status,
            responsibleParty = update.responsibleParty?.value ?: task.responsibleParty,
            dueDate = update.dueDate.or(task.dueDate),
            projectId = update.projectId.or(task.projectId),
            leadId = update.leadId.or(task.leadId),
            eventId = update.eventId.or(task.eventId),
            organizationId = update.organizationId.or(task.organizationId),
            meetingId = update.meetingId.or(task.meetingId),
            goalId = update.goalId.or(task.goalId),
            updatedAt = stamp(),
        )
        if (assignee != null) next = next.copy(assigneeId = assignee.id, assigneeName = assignee.name, assigneeEmail = assignee.email)
        if (update.assignedTo == Patch.Null) next = next.copy(assigneeId = null, assigneeName = null, assigneeEmail = null)
        return next
    }

    fun create(create: CrmTaskCreate): CrmTaskWire {
        val assignee = (create.assignedTo as? Patch.Value)?.let { to -> team().firstOrNull { it.id == to.value } }
        val task = CrmTaskWire(
            id = UUID.randomUUID().toString(),
            title = create.title.trim().ifEmpty { throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "A task needs a title") },
            notes = create.notes.valueOrNull,
            status = create.status?.value ?: "pending",
            responsibleParty = create.responsibleParty?.value ?: "team",
            assigneeId = assignee?.id, assigneeName = assignee?.name, assigneeEmail = assignee?.email,
            dueDate = create.dueDate.valueOrNull,
            projectId = create.projectId.valueOrNull, leadId = create.leadId.valueOrNull,
            eventId = create.eventId.valueOrNull, organizationId = create.organizationId.valueOrNull,
            meetingId = create.meetingId, goalId = create.goalId.valueOrNull,
            updatedAt = stamp(),
        )
        if (subjectOf(task) == null && task.meetingId == null) {
            throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "A task needs a subject")
        }
        tasks[task.id] = task
        return task
    }

    /** Everything waiting for [owner], newest first, less what was dismissed or switched off. */
    fun inbox(owner: Owner): InboxResponse {
        val me = owner.email.lowercase()
        // Each entry: its key, its time, the item.
        val entries = buildList<Triple<String, Long, InboxItem>> {
            fun add(key: String, at: Long, item: InboxItem) = add(Triple(key, at, item))
            notes.values.filter { it.state == QuickNoteState.OPEN }.forEach {
                val at = millis(it.createdAt)
                add("note:${it.id}", at, InboxNoteItem("note:${it.id}", at, note = it))
            }
            asks.values.filter { it.status == DecisionAskStatus.OPEN && it.waitsOnEmail.lowercase() == me }.forEach {
                val at = millis(it.createdAt)
                add("decision:${it.id}", at, InboxDecisionItem("decision:${it.id}", at, ask = it))
            }
            questions.values.filter { it.state == AttentionState.OPEN && it.recipientEmail.lowercase() == me }.forEach {
                val at = millis(it.createdAt)
                add("question:${it.id}", at, InboxQuestionItem("question:${it.id}", at, request = it))
            }
            tasks.values.filter { it.status == "proposed" }.forEach { task ->
                val ref = subjectOf(task)?.let { InboxTaskSubjectRef(InboxTaskSubjectRefKind(it.kind.value), it.id, it.title) }
                    ?: InboxTaskSubjectRef(InboxTaskSubjectRefKind.MEETING, task.meetingId.orEmpty(), "")
                val at = millis(task.updatedAt)
                add("task:${task.id}", at, InboxTaskItem("task:${task.id}", at, task = task, subject = ref))
            }
            events.values.filter { event -> event.attendees.any { it.isSelf && it.status == CalendarAttendeeStatus.NEEDS_ACTION } }.forEach {
                val at = millis(it.start)
                add("invitation:${it.id}", at, InboxInvitationItem("invitation:${it.id}", at, event = it))
            }
            forwarded.values.forEach { add("forwarded:${it.id}", it.createdAt, InboxForwardedItem("forwarded:${it.id}", it.createdAt, event = it)) }
            followUps.values.forEach { add(it.key, it.at, it) }
            touches.values.filter { !it.dismissed }.forEach {
                val at = millis(it.occurredAt)
                add("sales:${it.id}", at, InboxSalesItem("sales:${it.id}", at, touch = it))
            }
            // A mention answers with its conversation as it is now, while that holds it unread.
            items.forEach { (key, item) ->
                val talk = (item.second as? InboxTalkItem)?.let { talk -> service.team.threads[talk.thread.id]?.let { talk.copy(thread = service.team.summary(it, owner)) } }
                if (talk?.thread?.hasMention != false) add(key, item.first, talk ?: item.second)
            }
        }
        val shown = entries
            .filter { (key, _, item) -> key !in dismissed && inboxSources[item.source] != false }
            .sortedByDescending { it.second }
            .map { it.third }
        return InboxResponse(shown, recent.toList(), emptyList(), emptyList())
    }

    fun subjectState(): SubjectStateResponseWire = SubjectStateResponseWire(
        role = "member",
        salesEnabled = salesEnabled,
        hiddenKinds = hiddenKinds?.map(::SubjectStateResponseWireHiddenKindsItem),
        workList = workList,
        inboxSources = inboxSources.toMap(),
        inboxAvailableSources = InboxSource.known.map { SubjectStateResponseWireInboxAvailableSourcesItem(it.value) },
        boardHiddenStages = boardHiddenStages.map(::SubjectStateResponseWireBoardHiddenStagesItem),
        states = states.values.toList(),
        kindNames = kindNames,
    )

    fun detail(subject: CrmSubjectWire) = CrmSubjectDetailWire(
        id = subject.id, title = subject.title, subtitle = subject.subtitle, status = subject.status.orEmpty(),
        pipelineId = subject.pipelineId, organizationId = subject.organizationId, organizationName = subject.organizationName,
        isInternal = subject.isInternal, eventDate = subject.eventDate, published = subject.published,
        mergedFrom = subject.mergedFrom, openTasks = subject.openTasks, overdueTasks = subject.overdueTasks,
        hasRepo = subject.hasRepo, agentEmail = subject.agentEmail, responsibleEmail = subject.responsibleEmail,
    )

    fun recentlyClosed(owner: Owner): CrmRecentlyClosedWorkResponse {
        // A week back from now.
        val since = now() - 7L * 24 * 3600 * 1000
        val closedTasks = tasks.values
            .filter { it.status in finished && it.status != "declined" && it.assigneeEmail.equals(owner.email, true) && millis(it.updatedAt) >= since }
            .map { CrmRecentlyClosedItemWire(CrmRecentlyClosedKind.TASK, it.id, it.title, subjectOf(it)?.title, it.projectId, it.updatedAt) }
        val login = githubLogins[owner.email]
        val closedIssues = issues
            .filter { it.state == CrmIssueState.CLOSED && login != null && assignees(it).contains(login) && millis(it.closedAt) >= since }
            .map { CrmRecentlyClosedItemWire(CrmRecentlyClosedKind.ISSUE, it.id, it.title, issueSubjects[it.id]?.title, issueSubjects[it.id]?.id, it.closedAt, it) }
        return CrmRecentlyClosedWorkResponse((closedTasks + closedIssues).sortedByDescending { millis(it.updatedAt) }, emptyList())
    }

    fun assignees(issue: CrmIssueWire): List<String> = issue.assignees?.map { it.login } ?: listOfNotNull(issue.assigneeLogin)
}

fun ControlService.workRoutes(): WorkDesk {
    val desk = WorkDesk(this)
    fun notFound(what: String): Nothing = throw Refused(404, null, "That $what is gone")
    fun invalid(message: String): Nothing = throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, message)

    // — the inbox —
    route("GET", "/api/crm/inbox") { call -> json(InboxResponse.serializer(), desk.inbox(call.signedIn)) }
    route("POST", "/api/crm/inbox/{key}/dismiss") { call -> desk.dismissed += call.param("key"); empty() }
    route("DELETE", "/api/crm/inbox/{key}/dismiss") { call -> desk.dismissed -= call.param("key"); empty() }
    route("POST", "/api/crm/sales-inbox/{id}/dismiss") { call ->
        val touch = desk.touches[call.param("id")] ?: notFound("sales touch")
        desk.touches[touch.id] = touch.copy(dismissed = true, dismissedAt = desk.stamp())
        empty()
    }
    route("DELETE", "/api/crm/sales-inbox/{id}/dismiss") { call ->
        val touch = desk.touches[call.param("id")] ?: notFound("sales touch")
        desk.touches[touch.id] = touch.copy(dismissed = false, dismissedAt = null)
        empty()
    }

    // — decisions and questions —
    route("POST", "/api/decision-asks/{id}/answer") { call ->
        val ask = desk.asks[call.param("id")] ?: notFound("decision")
        val body = call.read(DecisionAskAnswerRequest.serializer())
        if (ask.status != DecisionAskStatus.OPEN) throw Refused(409, ControlErrorCodeValue.REQUEST_ALREADY_DECIDED, "That decision was already taken")
        val option = ask.options.firstOrNull { it.key == body.answer } ?: invalid("That isn’t one of the options")
        val answered = ask.copy(
            status = DecisionAskStatus.ANSWERED, answer = option.key, answerLabel = option.label,
            answerNote = body.note.valueOrNull, answeredAt = desk.stamp(), answeredByEmail = call.signedIn.email,
        )
        desk.asks[ask.id] = answered
        json(DecisionAskResponse.serializer(), DecisionAskResponse(answered))
    }
    route("GET", "/api/attention/{id}") { call ->
        json(AttentionRequest.serializer(), desk.questions[call.param("id")] ?: notFound("question"))
    }
    route("POST", "/api/attention/{id}/resolve") { call ->
        val request = desk.questions[call.param("id")] ?: notFound("question")
        val input = call.read(AttentionResolveInput.serializer())
        if (!request.recipientEmail.equals(call.signedIn.email, true)) {
            throw Refused(403, ControlErrorCodeValue.INVALID_QUESTION_RECIPIENT, "This question is waiting on ${request.recipientEmail}")
        }
        // A request that has left OPEN answers with what it holds, not accepted.
        if (request.state != AttentionState.OPEN) {
            return@route json(AttentionResolveResponse.serializer(), AttentionResolveResponse(request, false))
        }
        val resolved = when (input.action) {
            AttentionResolveInputAction.ANSWER -> {
                val chosen = request.options.filter { it.id in input.optionIds }
                val wrong = chosen.isEmpty() || chosen.size != input.optionIds.toSet().size ||
                    (request.selectionMode == AttentionSelectionMode.SINGLE && chosen.size > 1)
                if (wrong) throw Refused(400, ControlErrorCodeValue.INVALID_QUESTION_ANSWER, "Pick one of the options")
                request.copy(
                    state = AttentionState.ANSWERED, revision = request.revision + 1,
                    answer = AttentionAnswer(chosen.map { it.id }, chosen.map { it.label }, answeredByEmail = call.signedIn.email, answeredAt = desk.stamp()),
                )
            }
            AttentionResolveInputAction.DISMISS -> request.copy(state = AttentionState.DISMISSED, revision = request.revision + 1)
            else -> invalid("Unknown action ${input.action.value}")
        }
        desk.questions[request.id] = resolved
        json(AttentionResolveResponse.serializer(), AttentionResolveResponse(resolved, true))
    }

    // — calendar invitations and events found in mail —
    route("POST", "/api/calendar/event/respond") { call ->
        val body = call.read(CalendarEventRespondRequest.serializer())
        val event = desk.events.values.firstOrNull { it.calendarId == body.calendarId && it.id.substringAfter(':') == body.eventId.substringAfter(':') }
            ?: notFound("event")
        val answered = event.copy(attendees = event.attendees.map { if (it.isSelf) it.copy(status = CalendarAttendeeStatus(body.response.value)) else it })
        desk.events[event.id] = answered
        json(CalendarEventResponse.serializer(), CalendarEventResponse(answered))
    }
    route("POST", "/api/calendar/pending/{id}/add") { call ->
        val pending = desk.forwarded.remove(call.param("id")) ?: notFound("event")
        val event = CalendarEventWire(
            id = "primary:${pending.id}", calendarId = "primary", calendarSummary = call.signedIn.email, htmlLink = "",
            title = pending.title, start = pending.start, end = pending.end, joinUrl = "", roomSlug = "", isMeetEvent = false,
            attendees = emptyList(), organizerSelf = true, platform = CalendarMeetingPlatform.NONE, conferenceUrl = "",
            allDay = pending.allDay, recurringEventId = "", recurring = false, description = pending.notes.orEmpty(),
            location = pending.location.orEmpty(), startTimeZone = pending.timeZone, demoted = false,
            calendarRole = CalendarSemanticRole.ORDINARY,
        )
        desk.events[event.id] = event
        json(CalendarEventResponse.serializer(), CalendarEventResponse(event))
    }
    route("POST", "/api/calendar/pending/{id}/discard") { call ->
        desk.forwarded.remove(call.param("id")) ?: notFound("event")
        empty()
    }

    // — meeting follow-ups —
    route("POST", "/api/rooms/{room}/meetings/{id}/follow-up") { call ->
        val item = desk.followUps[call.param("id")]?.takeIf { it.meeting.roomSlug == call.param("room") } ?: notFound("follow-up")
        val body = call.read(MeetingFollowUpApprove.serializer())
        if (body.revision != item.revision) throw Refused(409, null, "The follow-up changed; open it again")
        val subject = desk.subjects.firstOrNull { it.id == item.subject.id && it.kind.value == item.subject.kind.value }
        // Accepted tasks are filed on the meeting's subject; declined ones are dropped.
        val failed = mutableListOf<String>()
        item.tasks.filter { it.id in body.acceptTaskIds }.forEach { proposed ->
            if (subject == null) failed += proposed.id
            else desk.tasks[proposed.id] = CrmTaskWire(
                id = proposed.id, title = proposed.title, status = "pending", responsibleParty = "team",
                projectId = subject.id.takeIf { subject.kind == CrmSubjectKind.PROJECT },
                leadId = subject.id.takeIf { subject.kind == CrmSubjectKind.LEAD },
                organizationId = subject.id.takeIf { subject.kind == CrmSubjectKind.ORGANIZATION },
                meetingId = item.meeting.id, updatedAt = desk.stamp(),
            )
        }
        desk.followUps.remove(item.meeting.id)
        val mail = MeetingFollowUpApproveResponseMail(item.recipients.map { it.email }, body.subject, body.body)
        desk.mails += mail
        json(MeetingFollowUpApproveResponse.serializer(), MeetingFollowUpApproveResponse(failed.isEmpty(), mail, failed))
    }
    route("DELETE", "/api/rooms/{room}/meetings/{id}/follow-up") { call ->
        desk.followUps.remove(call.param("id")) ?: notFound("follow-up")
        empty()
    }

    // — quick notes —
    route("POST", "/api/quick-notes") { call ->
        val body = call.read(QuickNoteCreate.serializer())
        if (body.body.isBlank()) invalid("A note needs some text")
        val at = body.capturedAt?.let { Instant.ofEpochMilli(it).toString() } ?: desk.stamp()
        val note = QuickNote(body.id ?: UUID.randomUUID().toString(), body.body, body.source ?: QuickNoteSource.WORK,
            body.context.valueOrNull, QuickNoteState.OPEN, createdAt = at, updatedAt = at)
        desk.notes[note.id] = note
        json(QuickNoteResponse.serializer(), QuickNoteResponse(note))
    }
    route("DELETE", "/api/quick-notes/{id}") { call ->
        desk.notes.remove(call.param("id")) ?: notFound("note")
        json(QuickNoteDeleteResponse.serializer(), QuickNoteDeleteResponse(true))
    }
    route("POST", "/api/quick-notes/{id}/promote") { call ->
        val note = desk.notes[call.param("id")] ?: notFound("note")
        val body = call.read(QuickNotePromote.serializer())
        val promoted = note.copy(state = QuickNoteState.PROMOTED, promotion = QuickNotePromotion(body.kind, body.id, desk.stamp()), updatedAt = desk.stamp())
        desk.notes[note.id] = promoted
        json(QuickNoteResponse.serializer(), QuickNoteResponse(promoted))
    }

    // — the member's work, the unowned pool, recently finished, the team —
    route("GET", "/api/crm/mine") { call ->
        val owner = call.signedIn
        val login = desk.githubLogins[owner.email]
        val tasks = desk.tasks.values.filter { it.assigneeEmail.equals(owner.email, true) && it.status !in setOf("completed", "cancelled", "declined", "proposed") }
        val issues = desk.issues.filter { it.state == CrmIssueState.OPEN && login != null && login in desk.assignees(it) }
        json(CrmMyWorkResponse.serializer(), CrmMyWorkResponse(tasks.map(desk::mine), issues, login != null, login))
    }
    route("PATCH", "/api/crm/mine") { call ->
        val login = call.read(CrmGithubLoginUpdate.serializer()).githubLogin?.trim()?.ifEmpty { null }
        if (login == null) desk.githubLogins.remove(call.signedIn.email) else desk.githubLogins[call.signedIn.email] = login
        json(CrmGithubLoginResponse.serializer(), CrmGithubLoginResponse(login))
    }
    route("GET", "/api/crm/unowned") { _ ->
        val tasks = desk.tasks.values.filter { it.assigneeId == null && it.responsibleParty != "client" && it.status !in setOf("completed", "cancelled", "declined", "proposed") }
        val issues = desk.issues.filter { it.state == CrmIssueState.OPEN && desk.assignees(it).isEmpty() }
        json(CrmUnownedWorkResponse.serializer(), CrmUnownedWorkResponse(tasks.map(desk::mine), issues, desk.issueSubjects.filterKeys { id -> issues.any { it.id == id } }, emptyList()))
    }
    route("GET", "/api/crm/recently-closed") { call ->
        json(CrmRecentlyClosedWorkResponse.serializer(), desk.recentlyClosed(call.signedIn))
    }
    route("GET", "/api/crm/team") { _ -> json(CrmTeamResponse.serializer(), CrmTeamResponse(desk.team())) }

    // — tasks and issues, as the inbox and quick notes write them —
    route("PATCH", "/api/crm/tasks/{id}") { call ->
        val task = desk.tasks[call.param("id")] ?: notFound("task")
        val updated = desk.apply(task, call.read(CrmTaskUpdate.serializer()))
        desk.tasks[task.id] = updated
        json(CrmTaskResponse.serializer(), CrmTaskResponse(updated))
    }
    route("POST", "/api/crm/tasks") { call ->
        json(CrmTaskResponse.serializer(), CrmTaskResponse(desk.create(call.read(CrmTaskCreate.serializer()))))
    }
    route("POST", "/api/crm/issue") { call ->
        val body = call.read(CrmIssueCreate.serializer())
        val repo = desk.repos[body.projectId].orEmpty().let { repos -> repos.firstOrNull { it.isPrimary } ?: repos.firstOrNull() }
            ?: invalid("Link a GitHub repository to this project first")
        if (body.title.isBlank()) invalid("An issue needs a title")
        val number = desk.issues.count { it.owner == repo.owner && it.repo == repo.repo } + 1L
        val issue = CrmIssueWire(
            id = "${repo.owner}/${repo.repo}#$number", number = number, owner = repo.owner, repo = repo.repo, title = body.title.trim(),
            state = CrmIssueState.OPEN, url = "https://github.com/${repo.owner}/${repo.repo}/issues/$number", labels = body.labels.orEmpty(),
            assignees = body.assignees?.map { CrmIssueUser(it) }, assigneeLogin = body.assignees?.firstOrNull(),
            createdAt = desk.stamp(), updatedAt = desk.stamp(), comments = 0,
        )
        desk.issues += issue
        body.body?.let { desk.issueBodies[issue.id] = it }
        desk.subjects.firstOrNull { it.kind == CrmSubjectKind.PROJECT && it.id == body.projectId }
            ?.let { desk.issueSubjects[issue.id] = CrmUnownedSubject(it.kind, it.id, it.title) }
        // A promoted task now lives on as the issue.
        body.taskId?.let { id -> desk.tasks[id]?.let { desk.tasks[id] = it.copy(githubOwner = repo.owner, githubRepo = repo.repo, githubIssueNumber = number, updatedAt = desk.stamp()) } }
        json(CrmIssueResponse.serializer(), CrmIssueResponse(issue))
    }

    // — subjects and the workspace's subject state —
    route("GET", "/api/crm/subjects") { call ->
        val kind = call.query("kind")?.let(CrmSubjectKind::of) ?: invalid("Say which kind of subject")
        val q = call.query("q")?.trim()?.lowercase()
        val status = call.query("status")
        // An organization's flags, industry and country are as its fields were last written.
        fun facts(s: CrmSubjectWire) = subjectPages.details["organization:${s.id}"]
        fun flag(name: String, set: Boolean?) = call.query(name).let { it == null || it.toBoolean() == (set == true) }
        fun named(name: String, value: String?) = call.query(name).let { it == null || it.equals(value, ignoreCase = true) }
        val shown = desk.subjects.filter { s ->
            s.kind == kind && (q == null || s.title.lowercase().contains(q)) &&
                // "open" is every stage still open.
                (status == null || s.status == status || status == "open" && SubjectPipelines.isOpen(SubjectPipelines.defaults, kind, s.pipelineId, s.status)) &&
                facts(s).let { flag("partner", it?.isPartner) && flag("agency", it?.isAgency) && flag("existing_client", it?.isExistingClient) && named("industry", it?.industry) && named("country", it?.country) }
        }
        val organizations = desk.subjects.filter { it.kind == CrmSubjectKind.ORGANIZATION }.mapNotNull(::facts)
        val facets = if (kind == CrmSubjectKind.ORGANIZATION) CrmSubjectsResponseFacets(organizations.mapNotNull { it.industry }.distinct().sorted(), organizations.mapNotNull { it.country }.distinct().sorted()) else null
        json(CrmSubjectsResponse.serializer(), CrmSubjectsResponse(shown, false, facets))
    }
    route("GET", "/api/crm/subject-state") { _ -> json(SubjectStateResponseWire.serializer(), desk.subjectState()) }
    route("PATCH", "/api/crm/subject-state") { call ->
        val update = call.read(WorkPreferencesUpdate.serializer())
        update.salesEnabled?.let { desk.salesEnabled = it }
        update.hiddenKinds?.let { kinds -> desk.hiddenKinds = kinds.map { it.value } }
        update.workList?.let { desk.workList = it }
        update.inboxSources?.let { desk.inboxSources.putAll(it) }
        update.boardHiddenStages?.let { stages -> desk.boardHiddenStages = stages.map { it.value } }
        json(SubjectStateResponseWire.serializer(), desk.subjectState())
    }
    route("PUT", "/api/crm/subject-state/{kind}/{id}") { call ->
        val kind = CrmSubjectKind.of(call.param("kind"))
        val id = call.param("id")
        val update = call.read(SubjectStateUpdate.serializer())
        val key = "${kind.value}:$id"
        val before = desk.states[key]
        val row = SubjectStateRow(kind, id, update.starred ?: before?.starred ?: false, update.muted ?: before?.muted ?: false, desk.now())
        desk.states[key] = row
        json(SubjectStateUpdateResponseWire.serializer(), SubjectStateUpdateResponseWire(row))
    }
    workTaskRoutes(desk)
    return desk
}

/** The task page, a subject's tasks, goals, the card lines, the board and the issue page. */
private fun ControlService.workTaskRoutes(desk: WorkDesk) {
    fun notFound(what: String): Nothing = throw Refused(404, null, "That $what is gone")

    route("GET", "/api/crm/tasks") { call ->
        val keys = listOf("project_id", "lead_id", "event_id", "organization_id", "meeting_id").associateWith { call.query(it) }
        val shown = desk.tasks.values.filter { task ->
            (keys["project_id"] == null || task.projectId == keys["project_id"]) &&
                (keys["lead_id"] == null || task.leadId == keys["lead_id"]) &&
                (keys["event_id"] == null || task.eventId == keys["event_id"]) &&
                (keys["organization_id"] == null || task.organizationId == keys["organization_id"]) &&
                (keys["meeting_id"] == null || task.meetingId == keys["meeting_id"])
        }
        json(CrmTasksResponse.serializer(), CrmTasksResponse(shown))
    }
    route("GET", "/api/crm/tasks/{id}") { call ->
        json(CrmTaskResponse.serializer(), CrmTaskResponse(desk.tasks[call.param("id")] ?: notFound("task")))
    }
    route("DELETE", "/api/crm/tasks/{id}") { call ->
        val task = desk.tasks.remove(call.param("id")) ?: notFound("task")
        json(CrmTaskDeleteResponse.serializer(), CrmTaskDeleteResponse(task.id, true))
    }
    route("GET", "/api/crm/goals") { call ->
        val project = call.query("project_id")
        val all = call.query("include_closed") == "true"
        json(CrmGoalsResponse.serializer(), CrmGoalsResponse(desk.goals.filter { it.first == project && (all || it.second.status == GoalStatus.OPEN) }.map { it.second }))
    }
    // The lines said about a card: messages of any thread that reference it.
    route("GET", "/api/card-lines") { call ->
        val kind = call.query("kind").orEmpty()
        val id = call.query("id").orEmpty()
        val lines = team.threads.values.flatMap { it.messages }.filter { m -> m.refs.orEmpty().any { it.kind.value == kind && it.id == id } }
        json(CardLinesResponse.serializer(), CardLinesResponse(lines))
    }
    route("GET", "/api/crm/board") { call ->
        val project = call.query("project_id")
        val tasks = desk.tasks.values.filter { project == null || it.projectId == project }
        val issues = desk.issues.filter { issue -> project == null || desk.issueSubjects[issue.id]?.id == project }
        val finishedSince = Instant.ofEpochMilli(desk.now() - 7 * 86_400_000L).toString()
        json(CrmBoardResponse.serializer(), CrmBoardResponse(desk.subjects.filter { it.id == project }, tasks, issues, emptyList(),
            issues.associate { it.id to (desk.issueSubjects[it.id]?.id ?: "") }, emptyList(), finishedSince = finishedSince))
    }

    // — the issue page —
    fun issueOf(owner: String?, repo: String?, number: Long?): CrmIssueWire =
        desk.issues.firstOrNull { it.owner == owner && it.repo == repo && it.number == number } ?: notFound("issue")
    fun detail(issue: CrmIssueWire) = CrmIssueDetailWire(
        issue.id, issue.number, issue.owner, issue.repo, issue.title, issue.state, issue.url, issue.labels,
        assigneeLogin = issue.assigneeLogin, assignees = issue.assignees, createdAt = issue.createdAt, updatedAt = issue.updatedAt,
        closedAt = issue.closedAt, stateReason = issue.stateReason, comments = desk.issueComments[issue.id].orEmpty().size.toLong(),
        body = desk.issueBodies[issue.id].orEmpty(), commentsList = desk.issueComments[issue.id].orEmpty(),
    )
    route("GET", "/api/crm/issue") { call ->
        val issue = issueOf(call.query("owner"), call.query("repo"), call.query("number")?.toLongOrNull())
        json(CrmIssueDetailResponse.serializer(), CrmIssueDetailResponse(detail(issue)))
    }
    route("PATCH", "/api/crm/issue") { call ->
        val update = call.read(CrmIssueUpdate.serializer())
        val issue = issueOf(update.owner, update.repo, update.number)
        val login = desk.githubLogins[call.signedIn.email] ?: call.signedIn.email
        var next = issue.copy(
            title = update.title?.trim()?.ifEmpty { null } ?: issue.title,
            state = update.state ?: issue.state,
            stateReason = if (update.state != null) update.stateReason?.value else issue.stateReason,
            closedAt = when (update.state) { CrmIssueState.CLOSED -> desk.stamp(); CrmIssueState.OPEN -> null; else -> issue.closedAt },
            labels = update.labels ?: issue.labels,
            assignees = update.assignees?.map { CrmIssueUser(it) } ?: issue.assignees,
            assigneeLogin = update.assignees?.firstOrNull() ?: if (update.assignees != null) null else issue.assigneeLogin,
            updatedAt = desk.stamp(),
        )
        update.body?.let { desk.issueBodies[issue.id] = it }
        update.comment?.trim()?.takeIf { it.isNotEmpty() }?.let { text ->
            val list = desk.issueComments.getOrPut(issue.id) { mutableListOf() }
            list += CrmIssueComment(list.size + 1L, login, body = text, createdAt = desk.stamp(), url = "${issue.url}#comment-${list.size + 1}")
            next = next.copy(comments = list.size.toLong())
        }
        desk.issues[desk.issues.indexOf(issue)] = next
        json(CrmIssueDetailResponse.serializer(), CrmIssueDetailResponse(detail(next)))
    }

    // — a project's issues pane and a new issue —
    fun projectOf(issue: CrmIssueWire) = desk.issueSubjects[issue.id]?.id
    route("GET", "/api/crm/issues") { call ->
        val project = call.query("project_id")
        val state = call.query("state") ?: "open"
        val labels = call.query("labels")?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        val assignee = call.query("assignee")
        val shown = desk.issues.filter { issue ->
            projectOf(issue) == project && (state == "all" || issue.state.value == state) && issue.labels.containsAll(labels) &&
                when (assignee) { null -> true; "none" -> issue.assignees.isNullOrEmpty(); else -> issue.assignees.orEmpty().any { it.login == assignee } }
        }
        json(CrmIssuesResponse.serializer(), CrmIssuesResponse(shown, desk.repos[project].orEmpty().isNotEmpty(), false))
    }
    route("GET", "/api/crm/issue-facets") { call ->
        val inRepo = desk.issues.filter { it.owner == call.query("owner") && it.repo == call.query("repo") }
        json(CrmIssueFacetsResponse.serializer(), CrmIssueFacetsResponse(
            inRepo.flatMap { it.labels }.distinct().sorted().map { CrmIssueLabel(it) }, emptyList(),
            desk.team().mapNotNull { it.githubLogin }.map { CrmIssueUser(it) },
        ))
    }
    route("GET", "/api/crm/project-repos") { call ->
        json(CrmGithubReposResponse.serializer(), CrmGithubReposResponse(desk.repos[call.query("project_id")].orEmpty()))
    }
    route("GET", "/api/crm/github-repos") { call ->
        val q = call.query("q")?.lowercase()
        json(CrmGithubReposResponse.serializer(), CrmGithubReposResponse(desk.githubRepos.filter { q == null || "${it.owner}/${it.repo}".lowercase().contains(q) }))
    }
    route("POST", "/api/crm/project-repos") { call ->
        val body = call.read(CrmProjectRepoCreate.serializer())
        val linked = desk.repos[body.projectId].orEmpty()
        val repo = CrmGithubRepo("${body.owner}/${body.repo}", body.owner, body.repo, body.label.valueOrNull, body.milestone.valueOrNull, body.isPrimary ?: linked.isEmpty())
        desk.repos[body.projectId] = linked.filterNot { it.id == repo.id } + repo
        desk.subjects.replaceAll { if (it.kind == CrmSubjectKind.PROJECT && it.id == body.projectId) it.copy(hasRepo = true) else it }
        json(CrmProjectRepoResponse.serializer(), CrmProjectRepoResponse(repo))
    }
    route("PUT", "/api/issue-images") { call ->
        val id = UUID.randomUUID().toString()
        desk.issueImages[id] = call.bytes
        json(IssueImageResponse.serializer(), IssueImageResponse(id, "$origin/api/issue-images/$id"))
    }
    route("GET", "/api/issue-images/{id}", owner = false) { call ->
        val bytes = desk.issueImages[call.param("id")] ?: notFound("image")
        MockResponse.Builder().code(200).body(okio.Buffer().write(bytes)).build()
    }
}
