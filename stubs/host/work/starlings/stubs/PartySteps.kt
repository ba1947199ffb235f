/*
 * The launcher's steps that play the other parties of a run: colleagues, agents and the service
 * itself, through the stand-ins' own in-process calls (the ones the tests use). The workspace starts
 * with the members and agent the tests seed: Bea Finch, a colleague whose app is open (she checks in
 * every half minute, as the app's heartbeat does), and Scout, an agent. "The user" is whoever the
 * stand-in's sign-in signs in (ControlService.signInAs). The app learns of what others do as it polls:
 * a ring within half a minute (it lasts 45 s), a message within a minute. Steps, fields split by |:
 *   as <who> say <text>            posts <text> to the user, in their conversation
 *   as <who> wave | call           rings the user
 *   as <who> join                  opens a meeting in their room (so a call to them is taken)
 *   as <who> admit                 lets in whoever knocks at their room
 *   as <who> enter                 joins the meeting in the user's room, from their Mac app
 *   as <who> host                  another device of theirs asks for the host seat of the meeting in the user's room
 *   as <who> ask <question> | <option> | <option> ...   a question card in their conversation
 *   as <who> release <vault> | <item> [| <reason>]       a Keep release card
 *   as <who> hand-off <task> | <text>                    hands the task to the user, naming it in a message
 *   as <who> mention <text>        posts <text> to the user naming them: a mention in their Work inbox until it is read
 *   as <who> comment <document> | <text>                 comments on a Docs document: in the user's Work inbox
 *   as <who> keep                  sets up Keep (their key in its directory), so a vault can be shared with them
 *   as <who> present               joins the call the user is in and shares a screen
 *   as <who> sign-in               the next sign-in signs in as them
 *   as <who> here | away           their app opens (they check in) or closes
 *   knock <name>                   a guest called <name> asks to join the user's room, as its page does
 *   member <email> <name>, agent <email> <name>          another member, another agent
 *   place <kind> <fields>          the service's own data, <kind> one of: project <title>;
 *       organization <name>; contact <name> | <email> | <organization>; task and proposal (a proposed
 *       task) <title> | <project>; event-subject (Work's) <title> | <date> [| <place> | <host>];
 *       issue <title> | <project> | <assignee's GitHub username> [| closed] (a GitHub issue);
 *       event <title> | <start> [| <minutes> | <member whose room> or <join link>] (on the user's
 *       Google calendar); decision <question> | <option> ...; question <question> | <option> ...;
 *       invitation <title> | <start>; forwarded <title> | <start>; follow-up <meeting> | <project> |
 *       <email> | <task> ...; sales-touch <name> | <email> | <text>; activity <title> | <project>;
 *       offer <title> | <organization> | <amount> (sent, with its share link); licence <product> |
 *       <organization> | <seats>; renewal <licence or offer> | <due> (a licence's renewal or an
 *       offer's expiry in the Work inbox); booking <guest> | <start> [| <organization>] (a booking of
 *       the user's room: its event and the Work inbox's item); repo <owner>/<repo> (a GitHub repository
 *       the workspace can link); milestone <title> | <project> | <date>; series <title> | <start> |
 *       <count> [| <every n days>] (a repeating event); public-event <title> | <date or start> [| <link>]
 *       (a date, ISO or +<n>d, is all day); commercial <offers> | <sales> | <pipeline>; kind-names <lead> |
 *       <leads> | <project> | <projects>; grant <assistant>; page <title> [| <picture.png>] (a web
 *       page elsewhere, over https, named after its title, that the service's readers read: prints
 *       its address). A start or date: +30m, +2h, +1d from now on the device's clock, or ISO.
 *   clock [+<n>s|m|h|d]            moves the stand-in's clock; prints it, when each session renewed and the Keep and Core tokens
 *   set <knob> <value>             help on|off, update <version> [<link>], token-life <seconds> (the sign-in's),
 *                                  keep-token-life <seconds>, core-token-life <seconds>, sales on|off
 * A member can also sign in from another device and act over plain HTTP: the sign-in start takes
 * `login_hint=<email>`, as a sign-in page's choice of account (see AuthRoutes).
 */
package work.starlings.stubs

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.fixedRateTimer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import work.starlings.android.api.PublicEvent
import work.starlings.android.keep.KeepClient
import work.starlings.android.keep.KeepCrypto
import work.starlings.android.keep.KeepSession
import work.starlings.android.workspace.docs.DocsAnnotation
import work.starlings.contracts.AttentionKind
import work.starlings.contracts.AttentionOption
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionSelectionMode
import work.starlings.contracts.AttentionState
import work.starlings.contracts.AttentionThreadOrigin
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarAttendeeWire
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.CalendarSemanticRole
import work.starlings.contracts.CommercialSummary
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.CrmUnownedSubject
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.DecisionAskOption
import work.starlings.contracts.DecisionAskStatus
import work.starlings.contracts.DocsAnnotation as DocsAnnotationWire
import work.starlings.contracts.GoalStatus
import work.starlings.contracts.HostMessageWire
import work.starlings.contracts.HostMessageWireType
import work.starlings.contracts.InboxBooking
import work.starlings.contracts.InboxBookingChange
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCommentDocument
import work.starlings.contracts.InboxCommentItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxCommercialItemEvent
import work.starlings.contracts.InboxCommercialItemSubject
import work.starlings.contracts.InboxCommercialItemSubjectKind
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxFollowUpItemMeeting
import work.starlings.contracts.InboxFollowUpItemRecipientsItem
import work.starlings.contracts.InboxFollowUpItemTasksItem
import work.starlings.contracts.InboxRecentEntry
import work.starlings.contracts.InboxRecentEntrySubject
import work.starlings.contracts.InboxRecentEntrySubjectGroup
import work.starlings.contracts.InboxSubjectRef
import work.starlings.contracts.InboxSubjectRefKind
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.JoinRequest
import work.starlings.contracts.KindName
import work.starlings.contracts.KindNames
import work.starlings.contracts.McpGrant
import work.starlings.contracts.McpScope
import work.starlings.contracts.MeetingFollowUpDraft
import work.starlings.contracts.OfferHeader
import work.starlings.contracts.OfferLine
import work.starlings.contracts.OfferResponse
import work.starlings.contracts.OfferTotals
import work.starlings.contracts.PendingCalendarEvent
import work.starlings.contracts.RingKind
import work.starlings.contracts.ThreadMessageRef
import work.starlings.contracts.ThreadMessageRefKind
import work.starlings.contracts.ThreadQuestion
import work.starlings.contracts.ThreadQuestionMode
import work.starlings.contracts.ThreadQuestionOption
import work.starlings.contracts.ThreadReleaseRequest
import work.starlings.contracts.UntriagedTouchContact
import work.starlings.contracts.UntriagedTouchPrefill
import work.starlings.contracts.UntriagedTouchSource
import work.starlings.contracts.UntriagedTouchSourceRecord
import work.starlings.contracts.UntriagedTouchSourceRecordType
import work.starlings.contracts.UntriagedTouchWire
import work.starlings.contracts.wireJson
import work.starlings.stubs.control.ControlService.Owner
import work.starlings.stubs.control.CalendarEntry
import work.starlings.stubs.control.CallRooms
import work.starlings.stubs.control.RoomRelay
import work.starlings.stubs.control.calendar
import work.starlings.stubs.control.calendarSeries
import work.starlings.stubs.control.calls
import work.starlings.stubs.control.home
import work.starlings.stubs.control.hosting
import work.starlings.stubs.control.roomSlug
import work.starlings.stubs.control.row
import work.starlings.stubs.control.subjectPages

class PartySteps(private val session: Session) : Steps {
    private val control = session.control
    private val team = control.team
    private val work = control.work
    private val scout = Owner("agent-scout", "scout@org.example", "Scout")
    /** The members whose app is open: they check in as its heartbeat does. */
    private val present = CopyOnWriteArraySet<String>()
    private var placed = 0

    init {
        val bea = Owner("owner-bea", "bea@org.example", "Bea Finch")
        control.members += bea
        team.agents += scout
        present += bea.email
        fixedRateTimer("members' heartbeats", daemon = true, period = 30_000) { present.forEach { team.presenceOf(it).lastSeenAt = team.now() } }
    }

    private val user get() = control.signInAs

    /** The member's app is open, and checks in now and as its heartbeat does. */
    private fun checkIn(email: String) {
        present += email
        team.presenceOf(email).lastSeenAt = team.now()
    }

    override fun perform(verb: String, rest: String): Boolean {
        when (verb) {
            "as" -> act(party(rest.substringBefore(' ')), rest.substringAfter(' ', "").substringBefore(' '), rest.substringAfter(' ', "").substringAfter(' ', "").trim())
            "knock" -> control.calls.knock(control.calls.room(roomSlug(user))!!, JoinRequest(rest), member = null)
            "member" -> control.members += owner(rest).also { checkIn(it.email) }
            "agent" -> team.agents += owner(rest)
            "place" -> place(rest.substringBefore(' '), rest.substringAfter(' ', "").split('|').map { it.trim() })
            "clock" -> clock(rest)
            "set" -> knob(rest.substringBefore(' '), rest.substringAfter(' ', "").trim())
            else -> return false
        }
        return true
    }

    /** [who]'s app elsewhere joins the meeting in [room] (it hears nothing back); returns its connection. */
    private fun enter(room: CallRooms.Room, who: Owner, metadata: String) = control.calls.connection(room, who.email, who.name, metadata).also { details ->
        control.calls.relay.open(details.participantToken, object : RoomRelay.Peer {
            override fun send(text: String) = Unit
            override fun close() = Unit
        })
    }

    /** A member or agent by address, its local part or first name. */
    private fun party(name: String): Owner = (control.members + team.agents).firstOrNull { p ->
        p.email.equals(name, true) || p.email.substringBefore('@').equals(name, true) || p.name.substringBefore(' ').equals(name, true)
    } ?: error("nobody on the team is called \"$name\" (add them with member or agent)")

    private fun owner(rest: String): Owner {
        val email = rest.substringBefore(' ').takeIf { '@' in it } ?: error("give an address and a name")
        return Owner("owner-${email.substringBefore('@')}", email, rest.substringAfter(' ', "").trim().ifEmpty { email.substringBefore('@') })
    }

    private fun act(who: Owner, action: String, text: String) {
        val fields = text.split('|').map { it.trim() }
        val chat by lazy { team.direct(user, listOf(who.email)) }
        if (!team.isAgent(who.email) && action != "away") checkIn(who.email)
        when (action) {
            "say" -> team.post(chat, who, text)
            "wave" -> team.ring(who, user.email, RingKind.WAVE)
            "call" -> team.ring(who, user.email, RingKind.CALL)
            "join" -> control.calls.start(roomSlug(who))
            "admit" -> control.calls.waiting(roomSlug(who)).forEach { control.calls.decide(roomSlug(who), it.id, admit = true) }
            "enter" -> enter(control.calls.room(roomSlug(user))!!, who, """{"registered":true,"client":{"app":"mac","device":"desktop"}}""")
            "host" -> control.hosting.seats.values.firstOrNull { it.slug == roomSlug(user) && !it.ended }?.let { seat ->
                synchronized(seat) {
                    seat.pending = "${who.email}#other-device"
                    control.hosting.announce(seat, HostMessageWire(1, HostMessageWireType.RELEASE_REQUESTED, hostIdentity = seat.host, targetIdentity = seat.pending))
                }
            } ?: error("no meeting runs in the user's room")
            "ask" -> team.post(chat, who, fields[0], question = ThreadQuestion(ThreadQuestionMode.SINGLE, fields.drop(1).mapIndexed { i, o -> ThreadQuestionOption("${i + 1}", o) }))
            "release" -> team.post(
                chat, who, "I need ${fields[1]} from ${fields[0]}",
                release = ThreadReleaseRequest("R-${++placed}", fields[0], fields[1], fields[1], fields.getOrElse(2) { "" }, 900, KeepCrypto.generateStaffKeypair().publicKey),
            )
            "hand-off" -> {
                val task = work.tasks.values.firstOrNull { it.title.equals(fields[0], true) } ?: error("no task is called \"${fields[0]}\"")
                work.tasks[task.id] = task.copy(assigneeId = user.sub, assigneeName = user.name, assigneeEmail = user.email, updatedAt = work.stamp())
                team.post(chat, who, fields.getOrElse(1) { task.title }, refs = listOf(ThreadMessageRef(ThreadMessageRefKind.TASK, task.id)))
            }
            "mention" -> {
                team.post(chat, who, text, mentions = listOf(user.email))
                work.items["mention:${chat.id}"] = work.now() to InboxTalkItem("mention:${chat.id}", work.now(), thread = team.summary(chat, user))
            }
            "comment" -> {
                val doc = control.docs.docs.values.firstOrNull { it.title.equals(fields[0], true) } ?: error("no document is called \"${fields[0]}\"")
                val at = Instant.ofEpochSecond(control.nowSeconds()).toString()
                val note = DocsAnnotation("A-${++placed}", doc.id, doc.version, "A-$placed", null, who.email, who.name, "human", fields.getOrElse(1) { "" },
                    status = "open", createdAt = at, updatedAt = at).also { doc.annotations += it }
                val wire = wireJson.decodeFromString(DocsAnnotationWire.serializer(), wireJson.encodeToString(DocsAnnotation.serializer(), note))
                work.items["comment:${note.id}"] = work.now() to InboxCommentItem("comment:${note.id}", work.now(), document = InboxCommentDocument(doc.id, doc.title, doc.path),
                    thread = wire, latest = wire, replies = 0)
            }
            "keep" -> control.keep.mint(who, "Phone").token.let { token ->
                runBlocking { KeepSession(KeepClient({ session.keep.origin.toHttpUrl() }, { token }), CoroutineScope(SupervisorJob())).run { refresh(); enrol("${who.name}'s long passphrase") } }
            }
            "present" -> {
                val room = control.members.mapNotNull { control.calls.room(roomSlug(it)) }.firstOrNull { room ->
                    room.meeting?.let { m -> control.calls.relay.identities(m.livekitRoom).any { it.substringBefore('#') == user.email } } == true
                } ?: error("the user is in no call")
                // Their app elsewhere joins and shares its screen; no media here.
                control.calls.relay.publishTrack(enter(room, who, """{"registered":true}""").livekitRoom, who.email, "SCREEN_SHARE")
            }
            "sign-in" -> control.signInAs = who
            "here" -> Unit
            "away" -> { present -= who.email; team.presenceOf(who.email).lastSeenAt = 0 }
            else -> error("as <who> say, wave, call, join, admit, enter, host, ask, release, hand-off, mention, comment, keep, present, sign-in, here or away")
        }
    }

    /** +30m, +2h, +1d from now, else an ISO date-time (local or with offset) or date. */
    private fun time(text: String?): Instant {
        val t = text.orEmpty().ifEmpty { "+1h" }
        if (t.startsWith("+")) return Instant.now().plus(duration(t))
        return runCatching { Instant.parse(t) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
            ?: LocalDate.parse(t).atStartOfDay(ZoneId.systemDefault()).toInstant()
    }

    /** The day of a start or date. */
    private fun day(text: String?): String = time(text).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    /** An event on the user's Google calendar. */
    private fun entry(id: String, title: String, start: Instant, minutes: Long): CalendarEntry {
        val calendar = control.calendar.book(user).primary ?: error("the user's Google Calendar is not connected")
        return CalendarEntry(id, calendar.id, user.email, title, start, start.plusSeconds(60 * minutes)).also { control.calendar.events += it }
    }

    private fun duration(text: String): Duration {
        val n = text.trim('+').dropLast(1).toLong()
        return when (text.last()) {
            's' -> Duration.ofSeconds(n)
            'm' -> Duration.ofMinutes(n)
            'h' -> Duration.ofHours(n)
            'd' -> Duration.ofDays(n)
            else -> error("say +<n>s, m, h or d")
        }
    }

    private fun subject(kind: CrmSubjectKind, title: String?): CrmSubjectWire? =
        title?.takeIf { it.isNotEmpty() }?.let { work.subjects.firstOrNull { s -> s.kind == kind && s.title.equals(it, true) } ?: error("no ${kind.value} is called \"$it\"") }

    private fun place(kind: String, f: List<String>) {
        val id = "$kind-${++placed}"
        val now = work.stamp()
        val asker = team.agents.firstOrNull() ?: scout
        when (kind) {
            "project", "organization" -> work.subjects += CrmSubjectWire(id = id, kind = CrmSubjectKind.of(kind), title = f[0], status = "open".takeIf { kind == "project" })
            "contact" -> subject(CrmSubjectKind.ORGANIZATION, f.getOrNull(2)).let { org ->
                control.contacts.contacts[id] = CrmContactDetail(
                    id, f[0], organizationId = org?.id, organizationName = org?.title, email = f.getOrNull(1), emails = listOfNotNull(f.getOrNull(1)),
                    projects = emptyList(), leads = emptyList(), interactions = emptyList(), metBy = emptyList(),
                )
            }
            "task", "proposal" -> work.tasks[id] = CrmTaskWire(id, f[0], status = if (kind == "task") "pending" else "proposed", responsibleParty = "team",
                projectId = subject(CrmSubjectKind.PROJECT, f.getOrNull(1))?.id, updatedAt = now)
            "issue" -> subject(CrmSubjectKind.PROJECT, f.getOrNull(1)).let { project ->
                val closed = f.getOrNull(3) == "closed"
                val issue = CrmIssueWire(
                    "acme/app#$placed", placed.toLong(), "acme", "app", f[0], if (closed) CrmIssueState.CLOSED else CrmIssueState.OPEN,
                    "https://github.com/acme/app/issues/$placed", emptyList(), assigneeLogin = f.getOrNull(2)?.ifEmpty { null },
                    createdAt = now, updatedAt = now, closedAt = now.takeIf { closed }, comments = 0,
                )
                work.issues += issue
                project?.let { work.issueSubjects[issue.id] = CrmUnownedSubject(it.kind, it.id, it.title) }
            }
            "event" -> entry(id, f[0], time(f.getOrNull(1)), f.getOrNull(2)?.toLongOrNull() ?: 30).apply {
                f.getOrNull(3)?.takeIf { it.isNotEmpty() }?.let { if (it.startsWith("http")) joinUrl = it else roomSlug = roomSlug(party(it)) }
            }
            "event-subject" -> CrmSubjectWire(id = id, kind = CrmSubjectKind.EVENT, title = f[0], eventDate = day(f.getOrNull(1)), published = true).let { event ->
                work.subjects += event
                control.subjectPages.details["event:$id"] = work.detail(event).copy(place = f.getOrNull(2), host = f.getOrNull(3))
            }
            "booking" -> entry(id, "Meeting with ${f[0]}", time(f.getOrNull(1)), 30).also { it.roomSlug = roomSlug(user) }.let { event ->
                work.items["booking:$id"] = work.now() to InboxBookingItem("booking:$id", work.now(), change = InboxBookingChange.BOOKED,
                    booking = InboxBooking(f[0], f.getOrNull(2), startTime = event.start.toString(), googleEventId = event.id))
            }
            "series" -> control.calendarSeries(user, f[0], time(f.getOrNull(1)), 30, f.getOrNull(3)?.toIntOrNull() ?: 1, f.getOrNull(2)?.toIntOrNull() ?: 5)
            "milestone" -> work.goals += subject(CrmSubjectKind.PROJECT, f.getOrNull(1))!!.id to CrmGoal(id, f[0], GoalStatus.OPEN, day(f.getOrNull(2)), createdAt = now)
            "repo" -> work.githubRepos += CrmGithubRepo(f[0], f[0].substringBefore('/'), f[0].substringAfter('/'), isPrimary = false)
            "decision" -> work.asks[id] = DecisionAsk(
                id, DecisionAskStatus.OPEN, f[0], null, f.drop(1).map { DecisionAskOption(it.lowercase(), it) }, f.getOrElse(1) { "" }.lowercase(),
                LocalDate.now().plusDays(1).toString(), false, null, emptyList(), user.email, asker.name, asker.email, now,
            )
            "question" -> work.questions[id] = AttentionRequest(
                id, AttentionKind.QUESTION, AttentionState.OPEN, 1, AttentionThreadOrigin(threadId = team.direct(user, listOf(asker.email)).id, messageId = id),
                user.email, asker.email, asker.name, f[0], null, f.drop(1).map { AttentionOption(it.lowercase(), it) },
                AttentionSelectionMode.SINGLE, false, null, null, null, emptyList(), now,
            )
            "invitation" -> time(f.getOrNull(1)).let { start ->
                val organizer = control.members.firstOrNull { it != user } ?: user
                work.events["primary:$id"] = CalendarEventWire(
                    id = "primary:$id", calendarId = "primary", calendarSummary = user.email, htmlLink = "", title = f[0],
                    start = start.toString(), end = start.plusSeconds(3600).toString(), joinUrl = "", roomSlug = "", isMeetEvent = false,
                    attendees = listOf(
                        CalendarAttendeeWire(organizer.name, organizer.email, status = CalendarAttendeeStatus.ACCEPTED, optional = false, isSelf = false),
                        CalendarAttendeeWire(user.name, user.email, status = CalendarAttendeeStatus.NEEDS_ACTION, optional = false, isSelf = true),
                    ),
                    organizerSelf = false, platform = CalendarMeetingPlatform.NONE, conferenceUrl = "", allDay = false,
                    recurringEventId = "", recurring = false, description = "", location = "", demoted = false, calendarRole = CalendarSemanticRole.ORDINARY,
                )
            }
            "forwarded" -> time(f.getOrNull(1)).let { start ->
                work.forwarded[id] = PendingCalendarEvent(id, f[0], start.toString(), start.plusSeconds(3600).toString(), false, attendees = emptyList(),
                    confidence = 0.9, createdAt = work.now(), expiresAt = work.now() + 86_400_000)
            }
            "follow-up" -> subject(CrmSubjectKind.PROJECT, f.getOrNull(1))!!.let { project ->
                work.followUps[id] = InboxFollowUpItem(
                    "followup:$id", work.now(), meeting = InboxFollowUpItemMeeting(roomSlug(user), id, f[0]),
                    subject = InboxSubjectRef(InboxSubjectRefKind.PROJECT, project.id, project.title),
                    recipients = listOfNotNull(f.getOrNull(2)?.takeIf { '@' in it }?.let { InboxFollowUpItemRecipientsItem(it.substringBefore('@'), it) }),
                    draft = MeetingFollowUpDraft("Notes from ${f[0]}", "Thanks for today."), revision = 1,
                    tasks = f.drop(3).mapIndexed { i, t -> InboxFollowUpItemTasksItem("$id-$i", t) }, expiresAt = work.now() + 86_400_000,
                )
            }
            "sales-touch" -> work.touches[id] = UntriagedTouchWire(
                id, UntriagedTouchSource.CONTACT, now, null, UntriagedTouchContact("c-$id", f[0], f.getOrElse(1) { "" }), f.getOrElse(2) { "" }, false,
                prefill = UntriagedTouchPrefill("Lead from ${f[0]}", ""), sourceRecord = UntriagedTouchSourceRecord(UntriagedTouchSourceRecordType.CONTACTS, id),
            )
            "activity" -> subject(CrmSubjectKind.PROJECT, f.getOrNull(1))!!.let { project ->
                work.recent += InboxRecentEntry(InboxRecentEntrySubject(CrmSubjectKind.PROJECT, project.id, project.title, InboxRecentEntrySubjectGroup.INTERNAL), id, f[0], "task", now)
            }
            "offer" -> {
                val amount = f.getOrNull(2)?.toDoubleOrNull() ?: 1000.0
                control.subjectPages.offers[id] = OfferResponse(
                    OfferHeader(id, f[0], "sent", "sent", false, false, link = "${control.origin}/offers/$id", currency = "EUR", linkIds = emptyList(), totalAmount = amount, isAccepted = false,
                        organizationId = subject(CrmSubjectKind.ORGANIZATION, f.getOrNull(1))?.id),
                    listOf(OfferLine("$id-1", isCustom = true, name = f[0], isRecurring = false, price = amount, quantity = 1.0, isOptional = false, hideDescription = false, displayPrice = amount)),
                    OfferTotals("EUR", 1.0, true, false, amount, 0.0, 0.0, amount, 0.0, 0.0, amount, amount, 0.0, amount, 0.0, amount, 0.0, 0.0, 0.0, 0.0, false),
                    emptyList(),
                )
            }
            "licence" -> subject(CrmSubjectKind.ORGANIZATION, f.getOrNull(1)).let { org ->
                control.subjectPages.licenses += CrmLicense(id, product = f[0], seats = f.getOrNull(2)?.toLongOrNull(), isActive = true, organizationId = org?.id, organizationName = org?.title)
            }
            "renewal" -> {
                val licence = control.subjectPages.licenses.firstOrNull { it.product.equals(f[0], true) }
                val offer = control.subjectPages.offers.values.firstOrNull { it.offer.title.equals(f[0], true) }?.row()
                val org = work.subjects.firstOrNull { it.id == (licence?.organizationId ?: offer?.organizationId) }
                    ?: error("no licence or offer of an organization is called \"${f[0]}\"")
                work.items["commercial:$id"] = work.now() to InboxCommercialItem("commercial:$id", work.now(),
                    event = if (licence != null) InboxCommercialItemEvent.LICENSE_RENEWAL else InboxCommercialItemEvent.OFFER_EXPIRING,
                    subject = InboxCommercialItemSubject(InboxCommercialItemSubjectKind.ORGANIZATION, org.id, org.title), due = day(f.getOrNull(1)), offer = offer, license = licence)
            }
            // A date (ISO, or +<n>d) is a whole day; a time (+2h, an ISO date-time) is when it starts.
            "public-event" -> f.getOrElse(1) { "" }.let { at ->
                val start = time(at).takeUnless { at.endsWith("d") || runCatching { LocalDate.parse(at) }.isSuccess }
                control.home.events += PublicEvent(id, f[0], day(at), start?.toString(), start?.plusSeconds(3600)?.toString(), isAllDay = start == null, signupUrl = f.getOrNull(2))
            }
            "commercial" -> control.home.commercial = CommercialSummary(12, f[0].toLong(), f.getOrElse(1) { "0" }.toDouble(), f.getOrElse(2) { "0" }.toDouble(), null, "EUR", emptyList())
            "kind-names" -> work.kindNames = KindNames(KindName(f[0], f[1]), KindName(f[2], f[3]))
            "grant" -> control.settings.grants.getOrPut(user.email) { mutableListOf() } += McpGrant(id, "client-$id", f[0], listOf(McpScope.READ, McpScope.WRITE), work.now())
            "page" -> println("(page: ${session.web.place(f[0].lowercase().replace(Regex("[^a-z0-9]+"), "-"), f[0], f.getOrNull(1)?.let { File(it).readBytes() })})")
            else -> error("nothing to place is called \"$kind\"")
        }
        println("(placed $id)")
    }

    private fun clock(rest: String) {
        if (rest.isNotEmpty()) control.advance(duration(rest).seconds)
        println("(stand-in clock: ${Instant.ofEpochSecond(control.nowSeconds())})")
        for (member in control.members) {
            control.sessions.devices(member, null).devices.forEach {
                println("(${member.email}, ${it.label}: signed in ${Instant.ofEpochMilli(it.issuedAt)}, renewed ${Instant.ofEpochMilli(it.renewedAt)})")
            }
        }
        synchronized(control.keep.issued) { control.keep.issued.forEach { println("(${it.email}, ${it.deviceName}: Keep token issued ${it.createdAt}, ends ${it.expiresAt})") } }
        synchronized(control.core.issued) { control.core.issued.forEach { println("(${it.email}, ${it.deviceName}: Core token ends ${it.expiresAt})") } }
    }

    private fun knob(name: String, value: String) {
        when (name) {
            "help" -> control.shell.helpAvailable = value == "on"
            "update" -> { control.shell.recommendedVersion = value.substringBefore(' '); control.shell.updateUrl = value.substringAfter(' ', "").ifEmpty { null } }
            "token-life" -> control.accessTtlSeconds = value.toLong()
            "keep-token-life" -> control.keep.ttlSeconds = value.toLong()
            "core-token-life" -> control.core.ttlSeconds = value.toLong()
            "sales" -> work.salesEnabled = value == "on"
            else -> error("set help, update, token-life, keep-token-life, core-token-life or sales")
        }
    }
}
