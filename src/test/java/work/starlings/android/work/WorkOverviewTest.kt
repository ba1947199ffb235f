/*
 * Runs the Work tab from WorkScreen with helpers from WorkTabTest (open, go, tap, type, menu,
 * gone, shows, until, desk, surfaces). It covers the tab's back stack and state restoration,
 * links, the wide layout, overview lists and search, and each kind of inbox item: decisions,
 * questions, proposed tasks, invitations, follow-ups, sales touches, mentions, bookings, renewals,
 * doc comments and quick notes. Each test seeds the control's work service through desk or
 * WorkSeeds, opens the tab, acts on the screen and polls desk until the write lands. Where an item
 * opens elsewhere, the test waits for that MemberSurface to appear in surfaces.
 */
package work.starlings.android.work

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.starlings.android.AppLinks
import work.starlings.android.R
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.contracts.AttentionState
import java.time.LocalDate
import work.starlings.android.workspace.work.commercialTitle
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.DocsAnnotation
import work.starlings.contracts.DocsAnnotationAuthorKind
import work.starlings.contracts.DocsAnnotationStatus
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.InboxBooking
import work.starlings.contracts.InboxBookingChange
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCommentDocument
import work.starlings.contracts.InboxCommentItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxCommercialItemEvent
import work.starlings.contracts.InboxCommercialItemSubject
import work.starlings.contracts.InboxCommercialItemSubjectKind
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.DecisionAskStatus
import work.starlings.contracts.InboxRecentEntry
import work.starlings.contracts.InboxRecentEntrySubject
import work.starlings.contracts.InboxRecentEntrySubjectGroup
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.KindName
import work.starlings.contracts.KindNames
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNoteSource
import work.starlings.contracts.QuickNoteState
import work.starlings.contracts.ThreadAudience
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadSummaryWire

/** Work: the tab shell, the overview and the inbox, each job run from WorkScreen against the stand-in. */
class WorkOverviewTest : WorkTabTest() {
    /**
     * Parses an app link with AppLinks.route and navigates to its path; the cast throws for any
     * route that is not a path.
     */
    private fun link(link: String) = go((AppLinks.route(link) as AppLinks.Route.Path).path)
    /** A subject's page is up: its pane switcher names the fields pane. */
    private fun subjectPage() = shows(hasContentDescription(text(R.string.work_fields)))

    /**
     * Stacks a page, survives a saved-state restore, goes back, and follows links with both app
     * schemes.
     */
    @Test
    fun tabStacksPagesGoesBackKeepsThemAcrossRecreationAndFollowsLinks() {
        WorkSeeds.project(desk, "p1", "Apollo")
        task("t1", "Draft the plan", "p1")
        val restoration = StateRestorationTester(compose)
        // Content is set through the restoration tester so its restore can be emulated later.
        open { restoration.setContent(it) }
        tap(text(R.string.work_my_tasks))
        shows(text(R.string.work_new_task_ellipsis))
        // After the emulated restore, the task page must still be on top of the stack.
        restoration.emulateSavedInstanceStateRestore()
        shows(text(R.string.work_new_task_ellipsis))
        // Back must run on the UI thread; it pops the task page and shows the overview.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back on the overview, a subject opens and is remembered among Home's recents.
        tap(exactly("Apollo"))
        subjectPage()
        // Opening a subject records it in Home's recents for the signed-in member.
        until { HomeRecents.load(app, WorkSeeds.ME).any { it.title == "Apollo" } }
        // The app's own links open a task and a subject's tasks.
        link("starlings://work/task/t1")
        shows(text(R.string.work_edit_task))
        link("meet://work/subject/project/p1")
        shows("Draft the plan")
        // The subject link shows the project's tasks, with one of them open.
        shows(text(R.string.work_n_open, 1))
        // A link to another subject takes the open one's place and is remembered too.
        WorkSeeds.project(desk, "p2", "Zeus")
        // The second subject replaces the first on the stack and is recorded in recents too.
        link("meet://work/subject/project/p2")
        until { HomeRecents.load(app, WorkSeeds.ME).any { it.title == "Zeus" } }
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun wideTabShowsTheSubjectBesideTheOverview() {
        WorkSeeds.project(desk, "p1", "Apollo")
        // With a wide screen, the overview and the subject page are composed side by side.
        open(wide = true)
        tap(exactly("Apollo"))
        subjectPage()
        // The inbox heading stays visible while the subject page is open.
        shows(text(R.string.work_inbox))
    }

    @Test
    fun overviewShowsActivityMineUnownedAndFinishedSearchesAndRefreshesTheWidget() {
        WorkSeeds.project(desk, "p1", "Apollo")
        WorkSeeds.project(desk, "p2", "Zeus")
        task("t1", "Draft the plan", "p1")
        // Not the member's, so it should appear among unowned work.
        task("t2", "Pick a venue", "p2", mine = false)
        task("t3", "Old report", "p2", status = "completed")
        // A GitHub issue of the member's, closed: recently finished shows it beside the task.
        desk.githubLogins[WorkSeeds.ME] = "robin-s"
        // The issue is assigned to the member's GitHub login and closed, so recently finished
        // counts it with the completed task: two.
        desk.issues += CrmIssueWire("acme/app#1", 1, "acme", "app", "Crash", CrmIssueState.CLOSED, "", emptyList(), assigneeLogin = "robin-s", closedAt = desk.stamp(), comments = 0)
        desk.recent += InboxRecentEntry(InboxRecentEntrySubject(CrmSubjectKind.PROJECT, "p2", "Zeus", InboxRecentEntrySubjectGroup.INTERNAL), "r1", "Kick-off call", "meeting", desk.stamp())
        open()
        shows("Draft the plan")
        shows("Pick a venue")
        // The count is passed as a string, matching the format argument the resource expects.
        shows(text(R.string.work_recently_finished_count, "2"))
        // Opening the tab queues the widget refresh as unique work under that name.
        until { WorkManager.getInstance(app).getWorkInfosForUniqueWork("work.starlings.android.widgets.refresh").get().isNotEmpty() }
        // A partial query keeps the matching subject and hides the other.
        type(text(R.string.work_search), "Zeu")
        gone("Apollo")
        shows("Zeus")
        // A recent activity row opens its subject's page.
        tap("Kick-off call")
        subjectPage()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tap(text(R.string.work_browse_subjects))
        shows(text(R.string.work_browse))
    }

    @Test
    // No screen size: Robolectric freezes a dialog that holds a text field on a sized screen.
    @Config(qualifiers = "en")
    fun githubUsernameIsAskedForUnderMyWorkAndSaved() {
        open()
        tap(text(R.string.work_set_github_username))
        type(text(R.string.work_github_placeholder), "robin-s")
        tap(text(R.string.work_save))
        // The login is stored for the signed-in member.
        until { desk.githubLogins[WorkSeeds.ME] == "robin-s" }
        shows(text(R.string.work_matched_github))
    }

    @Test
    fun inboxFiltersBySourceAndFolds() {
        WorkSeeds.ask(desk, "d1", "Ship on Friday?", "Yes", "No")
        WorkSeeds.question(desk, "q1", "Which colour?", "Red", "Blue")
        open()
        shows("Which colour?")
        tapDescribed(text(R.string.work_filter_inbox))
        tap(text(R.string.work_source_decision))
        gone("Which colour?")
        shows("Ship on Friday?")
        tap(text(R.string.work_inbox))
        gone("Ship on Friday?")
    }

    @Test
    fun decisionIsAnsweredFromItsSheet() {
        WorkSeeds.ask(desk, "d1", "Ship on Friday?", "Yes", "No")
        open()
        tap("Ship on Friday?")
        shows(text(R.string.work_decision))
        tap("No")
        until { desk.asks["d1"]!!.status == DecisionAskStatus.ANSWERED }
        assertEquals("no", desk.asks["d1"]!!.answer)
        gone("Ship on Friday?")
    }

    @Test
    fun decisionLinkOpensItsSheet() {
        WorkSeeds.ask(desk, "d1", "Ship on Friday?", "Yes", "No")
        open()
        // The decision query parameter opens the sheet directly; the recommended option reads as
        // its label with the recommended mark.
        go("/work?decision=d1")
        tap(hasText("Yes · " + text(R.string.work_recommended)))
        until { desk.asks["d1"]!!.answer == "yes" }
    }

    @Test
    fun questionIsAnsweredFromItsSheet() {
        WorkSeeds.question(desk, "q1", "Which colour?", "Red", "Blue")
        open()
        tap("Which colour?")
        tap("Blue")
        until { desk.questions["q1"]!!.state == AttentionState.ANSWERED }
        // The chosen option is stored by its id, in lowercase.
        assertEquals(listOf("blue"), desk.questions["q1"]!!.answer!!.optionIds)
    }

    @Test
    fun questionSheetFollowsAQuestionResolvedElsewhereAndTheInboxDropsIt() {
        WorkSeeds.question(desk, "q1", "Which colour?", "Red", "Blue")
        open()
        tap("Which colour?")
        shows("Blue")
        // The question is dismissed on the service side, with a higher revision, while its sheet
        // is open; the sheet must pick up the change.
        desk.questions["q1"] = desk.questions["q1"]!!.copy(state = AttentionState.DISMISSED, revision = 2)
        shows(text(R.string.work_dismissed))
        // A dismissed question shows no options.
        gone("Blue")
        tap(text(R.string.work_close))
        gone("Which colour?")
    }

    @Test
    fun proposedTasksAreAcceptedOrDeclined() {
        WorkSeeds.project(desk, "p1", "Apollo")
        WorkSeeds.proposal(desk, "t8", "Skip the party", "p1")
        WorkSeeds.proposal(desk, "t9", "Write the brief", "p1")
        open()
        menu("Write the brief", R.string.dismiss)
        tap(text(R.string.work_accept))
        // An accepted proposal becomes a pending task.
        until { desk.tasks["t9"]!!.status == "pending" }
        menu("Skip the party", R.string.dismiss)
        tap(text(R.string.work_decline))
        until { desk.tasks["t8"]!!.status == "declined" }
    }

    @Test
    fun invitationsAreAnsweredAndEventsFromMailAdded() {
        WorkSeeds.invitation(desk, "e1", "Design review")
        WorkSeeds.forwarded(desk, "f1", "Dentist")
        open()
        tap("Design review")
        until { MemberSurface.CALENDAR in surfaces }
        menu("Design review")
        tap(text(R.string.work_accept))
        // Accepting sets the member's attendee status on the event stored under "primary:e1".
        until { desk.events["primary:e1"]!!.attendees.single().status == CalendarAttendeeStatus.ACCEPTED }
        tap("Dentist")
        tap(text(R.string.work_add_to_calendar))
        // Adding the forwarded event stores it under the same primary calendar prefix.
        until { "primary:f1" in desk.events }
        gone("Dentist")
    }

    @Test
    fun followUpIsApprovedAndMailedOrDropped() {
        val project = WorkSeeds.project(desk, "p1", "Apollo")
        WorkSeeds.followUp(desk, "m1", project, "Send the deck")
        WorkSeeds.followUp(desk, "m2", project, "Book the room")
        open()
        tap("Notes from our kick-off")
        tap(text(R.string.work_approve))
        // After approval, one mail is sent and one follow-up remains.
        until { desk.mails.size == 1 && desk.followUps.size == 1 }
        // The approved follow-up's task became a real task, while the other's stays inside the
        // remaining follow-up; together their ids are the two expected ones.
        assertEquals(setOf("m1-0", "m2-0"), desk.tasks.keys + desk.followUps.values.single().tasks.map { it.id })
        // Approval also starts a send-to intent for the mail.
        until { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_SENDTO }
        // Exactly one clickable item with that title remains, the follow-up left over.
        until { compose.onAllNodes(hasText("Notes from our kick-off") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        menu("Notes from our kick-off")
        tap(text(R.string.work_dismiss))
        until { desk.followUps.isEmpty() }
    }

    @Test
    fun salesTouchesStartLeadsOrAreDismissedAndMentionsOpenTeam() {
        WorkSeeds.touch(desk, "s1", "Cleo").let { desk.touches["s1"] = it.copy(preview = "Any news?") }
        WorkSeeds.touch(desk, "s2", "Ada")
        val thread = ThreadSummaryWire("th1", ThreadKind.TEAM, audience = ThreadAudience.MEMBERS, title = "Launch plan", unread = true, lastReadAt = 0, hasMention = true)
        // An unread mention of the member in a team thread, stored as an inbox item keyed by its
        // id.
        desk.items["mention:th1"] = desk.now() to InboxTalkItem("mention:th1", desk.now(), thread = thread)
        open()
        tap("Launch plan")
        // Tapping the mention opens the team surface.
        until { MemberSurface.TEAM in surfaces }
        menu("Any news?")
        // The touch's menu offers starting a lead beside dismissing.
        shows("Start a lead")
        tap(text(R.string.work_dismiss))
        until { desk.touches["s1"]!!.dismissed }
        // Starting a lead opens the editor prefilled from the touch; the saved lead opens.
        tap("Hello")
        // The lead editor is prefilled with a title taken from the touch.
        shows("Lead from Ada")
        tap(text(R.string.work_save))
        until { desk.subjects.any { it.kind == CrmSubjectKind.LEAD && it.title == "Lead from Ada" } }
        // The saved lead's page opens.
        subjectPage()
    }

    @Test
    fun bookingsAndRenewalsOpenOrAreDismissedAndDocCommentsOpenDocs() {
        desk.subjects += CrmSubjectWire(id = "o1", kind = CrmSubjectKind.ORGANIZATION, title = "Acme")
        val at = desk.now()
        // A booking item; tapping it opens the calendar.
        desk.items["booking:b1"] = at to InboxBookingItem("booking:b1", at, change = InboxBookingChange.BOOKED,
            booking = InboxBooking("Cleo", startTime = desk.stamp(), googleEventId = "e1"))
        // A renewal item for a licence of Acme, due at year end.
        val renewal = InboxCommercialItem("commercial:l1", at, event = InboxCommercialItemEvent.LICENSE_RENEWAL,
            subject = InboxCommercialItemSubject(InboxCommercialItemSubjectKind.ORGANIZATION, "o1", "Acme"), due = "2026-12-31",
            license = CrmLicense("l1", product = "Studio", isActive = true))
        desk.items["commercial:l1"] = at to renewal
        val note = DocsAnnotation("a1", "d1", 1, "a1", author = "ada@org.example", authorKind = DocsAnnotationAuthorKind.STAFF, bodyMd = "Too long", status = DocsAnnotationStatus.OPEN, createdAt = desk.stamp(), updatedAt = desk.stamp())
        // A comment thread on a document, shown in the inbox under the document's title.
        desk.items["comment:a1"] = at to InboxCommentItem("comment:a1", at, document = InboxCommentDocument("d1", "Pricing memo", "/memo"), thread = note, latest = note, replies = 0)
        open()
        tap("Pricing memo")
        until { MemberSurface.DOCS in surfaces }
        tap("Cleo")
        until { MemberSurface.CALENDAR in surfaces }
        menu("Cleo")
        tap(text(R.string.work_dismiss))
        // Dismissals are recorded in desk.dismissed by the item's key.
        until { "booking:b1" in desk.dismissed }
        // The renewal's row title is rebuilt with commercialTitle and today's date, so the menu is
        // found by the same text the screen renders.
        menu(commercialTitle(app.resources, renewal, LocalDate.now()))
        tap(text(R.string.work_dismiss))
        until { "commercial:l1" in desk.dismissed }
    }

    @Test
    fun aNewProjectIsStartedFromTheAddMenuUnderTheWorkspacesNameAndOpens() {
        // The workspace renames the project kind, so the add menu offers the workspace's own name
        // for it.
        desk.kindNames = KindNames(KindName("Deal", "Deals"), KindName("Venture", "Ventures"))
        open()
        tapDescribed(text(R.string.work_add_menu))
        tap("New venture…")
        type(text(R.string.work_field_title), "Bridge")
        tap(text(R.string.work_save))
        // The new subject is still stored with the PROJECT kind.
        until { desk.subjects.any { it.kind == CrmSubjectKind.PROJECT && it.title == "Bridge" } }
        subjectPage()
    }

    @Test
    fun aSubjectRowsMenuEditsItsDetails() {
        WorkSeeds.project(desk, "p1", "Apollo")
        open()
        menu("Apollo")
        tap(text(R.string.work_edit_details))
        // The edit sheet is titled with the subject's kind.
        shows(text(R.string.work_edit_kind, "Project"))
    }

    @Test
    fun quickNotesAreCapturedFiledAndDeleted() {
        WorkSeeds.project(desk, "p1", "Apollo")
        // An existing open note, later deleted from its menu.
        desk.notes["n0"] = QuickNote("n0", "Old idea", QuickNoteSource.WORK, null, QuickNoteState.OPEN, createdAt = desk.stamp(), updatedAt = desk.stamp())
        open()
        tapDescribed(text(R.string.work_add_menu))
        tap(text(R.string.work_new_quick_note_menu))
        type(text(R.string.work_what_remember), "Call Ada back")
        tap(text(R.string.work_save))
        until { desk.notes.values.any { it.body == "Call Ada back" } }
        tap("Call Ada back")
        // The last match is taken because the overview row also reads "Apollo"; it is the one in
        // the filing sheet.
        tap(exactly("Apollo"), last = true)
        tap(text(R.string.work_file_note_label))
        // Filing the note to a project marks it PROMOTED and creates a task with the note's text.
        until { desk.notes.values.single { it.body == "Call Ada back" }.state == QuickNoteState.PROMOTED }
        // The created task belongs to the chosen project.
        assertEquals("p1", desk.tasks.values.single { it.title == "Call Ada back" }.projectId)
        // The filing sheet has closed.
        gone(text(R.string.work_send_to))
        menu("Old idea")
        tap(text(R.string.work_delete))
        // Deleting from the menu removes the note from the service.
        until { "n0" !in desk.notes }
    }
}
