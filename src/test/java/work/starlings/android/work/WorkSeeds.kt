/*
 * Builds fixture records for the Work tests and puts each one where the control service's Work
 * desk serves it from. Every builder creates one wire object, stores it on the desk (or, for
 * offers, on the control service's subject pages) keyed by its id, and returns it. Seeding before
 * the screen opens lets the first load pick the records up. showWork composes WorkScreen the way
 * the shell does, with a navigator and a team store provided around it, and shows polls the
 * semantics tree because answers arrive on another thread.
 */
package work.starlings.android.work

import android.provider.Settings
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import work.starlings.android.OwnerAccount
import work.starlings.android.StarlingsTheme
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkScreen
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.TeamStore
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
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.DecisionAskOption
import work.starlings.contracts.DecisionAskStatus
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxFollowUpItemMeeting
import work.starlings.contracts.InboxFollowUpItemRecipientsItem
import work.starlings.contracts.InboxFollowUpItemTasksItem
import work.starlings.contracts.InboxSubjectRef
import work.starlings.contracts.InboxSubjectRefKind
import work.starlings.contracts.MeetingFollowUpDraft
import work.starlings.contracts.OfferHeader
import work.starlings.contracts.OfferLine
import work.starlings.contracts.OfferResponse
import work.starlings.contracts.OfferTotals
import work.starlings.contracts.PendingCalendarEvent
import work.starlings.contracts.UntriagedTouchContact
import work.starlings.contracts.UntriagedTouchPrefill
import work.starlings.contracts.UntriagedTouchSource
import work.starlings.contracts.UntriagedTouchSourceRecord
import work.starlings.contracts.UntriagedTouchSourceRecordType
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.WorkDesk
import work.starlings.stubs.control.subjectPages

/** What the rest of the workspace would put on the Work desk, for the Work tests. */
internal object WorkSeeds {
    /**
     * The signed-in member's address. It is used as the asker's target, the calendar's owner and
     * the self attendee, and WorkTabTest.task uses it as the assignee's email.
     */
    const val ME = "robin@org.example"
    /**
     * One shared timestamp for every record's created or updated field, so the fixtures do not
     * depend on the clock.
     */
    private const val AT = "2026-03-02T09:00:00Z"

    /** The Work tab as the shell composes it (beside the team store), opened at [route] as a link opens it, else at its overview. */
    fun showWork(compose: ComposeContentTestRule, account: OwnerAccount, route: String? = null) {
        // Spinners stand still, so the screen can settle.
        Settings.Global.putFloat(account.appContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The callback ignores the surfaces the tab asks to open, so a test that uses this helper
        // cannot observe cross-tab navigation.
        val navigator = WorkspaceNavigator {}
        // The route is handed to the navigator before composition, so WorkScreen starts on that
        // page instead of the overview.
        route?.let { navigator.open(MemberSurface.WORK, it) }
        compose.setContent {
            // remember keeps one TeamStore across recompositions, so the roster is not rebuilt on
            // every frame.
            val team = remember { TeamStore(account) }
            // Keyed on the store, the refresh runs once for this store in the composition's scope
            // and is cancelled if the screen leaves.
            LaunchedEffect(team) { team.refresh() }
            // The navigator and team store reach WorkScreen through composition locals, just as
            // they do in the shell.
            StarlingsTheme { CompositionLocalProvider(LocalWorkspaceNavigator provides navigator, LocalTeamStore provides team) { WorkScreen(account) } }
        }
    }

    /** Waits until [text] shows (the stand-in answers on another thread). */
    fun shows(compose: ComposeContentTestRule, text: String) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Projects are appended to a list, so seeding the same id twice leaves two entries.
     */
    fun project(desk: WorkDesk, id: String, title: String) =
        CrmSubjectWire(id = id, kind = CrmSubjectKind.PROJECT, title = title, status = "open").also { desk.subjects += it }

    /**
     * Each option's id is its label in lowercase, and the first option's id is passed as well. For
     * example, "Yes", "No" gives options yes/Yes and no/No plus "yes". At least one option is
     * required, because first() throws on an empty list.
     */
    fun ask(desk: WorkDesk, id: String, question: String, vararg options: String) = DecisionAsk(
        id, DecisionAskStatus.OPEN, question, null, options.map { DecisionAskOption(it.lowercase(), it) }, options.first().lowercase(),
        "2030-01-01", false, null, emptyList(), ME, "Ada Agent", "ada@org.example", AT,
    ).also { desk.asks[id] = it }

    /**
     * The question is open, takes a single choice and points back to thread t1, message m1. Option
     * ids are lowercased as in ask, but an empty option list is accepted here.
     */
    fun question(desk: WorkDesk, id: String, prompt: String, vararg options: String) = AttentionRequest(
        id, AttentionKind.QUESTION, AttentionState.OPEN, 1, AttentionThreadOrigin(threadId = "t1", messageId = "m1"),
        ME, "ada@org.example", "Ada Agent", prompt, null, options.map { AttentionOption(it.lowercase(), it) },
        AttentionSelectionMode.SINGLE, false, null, null, null, emptyList(), AT,
    ).also { desk.questions[id] = it }

    /**
     * A proposed team task with no assignee, the state a subject's tasks pane offers to accept.
     * Accepting it turns it into "pending".
     */
    fun proposal(desk: WorkDesk, id: String, title: String, projectId: String) = CrmTaskWire(
        id = id, title = title, status = "proposed", responsibleParty = "team", projectId = projectId, updatedAt = AT,
    ).also { desk.tasks[id] = it }

    /**
     * The stored id is prefixed "primary:" and used as the events key. The self attendee still
     * needs to answer, which makes the event an invitation rather than an accepted meeting.
     */
    fun invitation(desk: WorkDesk, id: String, title: String) = CalendarEventWire(
        id = "primary:$id", calendarId = "primary", calendarSummary = ME, htmlLink = "", title = title,
        start = "2026-03-05T10:00:00Z", end = "2026-03-05T11:00:00Z", joinUrl = "", roomSlug = "", isMeetEvent = false,
        attendees = listOf(CalendarAttendeeWire("Robin Starling", ME, status = CalendarAttendeeStatus.NEEDS_ACTION, optional = false, isSelf = true)),
        organizerSelf = false, platform = CalendarMeetingPlatform.NONE, conferenceUrl = "", allDay = false,
        recurringEventId = "", recurring = false, description = "", location = "", demoted = false,
        calendarRole = CalendarSemanticRole.ORDINARY,
    ).also { desk.events[it.id] = it }

    /**
     * The pending event expires 86,400,000 ms (one day) after the desk's current time.
     */
    fun forwarded(desk: WorkDesk, id: String, title: String) = PendingCalendarEvent(
        id, title, "2026-03-06T10:00:00Z", "2026-03-06T11:00:00Z", false, attendees = emptyList(), confidence = 0.9,
        createdAt = desk.now(), expiresAt = desk.now() + 86_400_000,
    ).also { desk.forwarded[id] = it }

    /**
     * Keyed by meeting id, and the item's own id is "followup:" plus that id. Task ids number from
     * zero, so meeting m1 with tasks "A" and "B" gets m1-0 and m1-1. The subject ref is always a
     * project, whatever the subject's kind.
     */
    fun followUp(desk: WorkDesk, meetingId: String, subject: CrmSubjectWire, vararg tasks: String) = InboxFollowUpItem(
        "followup:$meetingId", desk.now(), meeting = InboxFollowUpItemMeeting("robin", meetingId, "Kick-off"),
        subject = InboxSubjectRef(InboxSubjectRefKind.PROJECT, subject.id, subject.title),
        recipients = listOf(InboxFollowUpItemRecipientsItem("Cleo Client", "cleo@client.test")),
        draft = MeetingFollowUpDraft("Notes from our kick-off", "Thanks for today."), revision = 1,
        tasks = tasks.mapIndexed { i, title -> InboxFollowUpItemTasksItem("$meetingId-$i", title) }, expiresAt = desk.now() + 86_400_000,
    ).also { desk.followUps[meetingId] = it }

    /**
     * The contact id is "c-" plus the touch id, and its address is the touch id at lead.test. The
     * prefill proposes "Lead from" plus the name, and the source record points back at the same
     * id.
     */
    fun touch(desk: WorkDesk, id: String, name: String) = work.starlings.contracts.UntriagedTouchWire(
        id, UntriagedTouchSource.CONTACT, AT, null, UntriagedTouchContact("c-$id", name, "$id@lead.test"), "Hello", false,
        prefill = UntriagedTouchPrefill("Lead from $name", ""), sourceRecord = UntriagedTouchSourceRecord(UntriagedTouchSourceRecordType.CONTACTS, id),
    ).also { desk.touches[id] = it }

    /**
     * A sent offer with a single custom line of 1200.0 EUR whose totals match it. Link and
     * organization are optional, so a test can choose whether the offer is tied to a record.
     */
    fun offer(control: ControlService, id: String, title: String, link: String? = null, organizationId: String? = null) = OfferResponse(
        OfferHeader(id, title, "sent", "sent", false, false, link = link, currency = "EUR", linkIds = emptyList(), totalAmount = 1200.0, isAccepted = false, organizationId = organizationId),
        listOf(OfferLine("l1", isCustom = true, name = "Design", isRecurring = false, price = 1200.0, quantity = 1.0, isOptional = false, hideDescription = false, displayPrice = 1200.0)),
        OfferTotals("EUR", 1.0, true, false, 1200.0, 0.0, 0.0, 1200.0, 0.0, 0.0, 1200.0, 1200.0, 0.0, 1200.0, 0.0, 1200.0, 0.0, 0.0, 0.0, 0.0, false),
        emptyList(),
    ).also { control.subjectPages.offers[id] = it }
}
