package work.starlings.android.calendar

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.workspace.CalendarScreen
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.android.workspace.calendar.CalendarChrome
import work.starlings.android.workspace.calendar.CalendarDisplay
import work.starlings.stubs.control.CalendarEntry
import work.starlings.stubs.control.calendar
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.GoalStatus

/** The Calendar tab: browsing the views (Day, 2 Days, 3 Days, Month, List), rescheduling by drag, an event's detail, replying, filing (kept on a reload) and hiding from Next. */
@RunWith(RobolectricTestRunner::class)
class CalendarScreenTest {
    @get:Rule val compose = createComposeRule()
    private val stand = CalendarStandIn()
    /**
     * Seeded start times and the expected day heads both use the JVM's default zone, so the hour
     * seeded and the hour the screen lays out agree.
     */
    private val zone = ZoneId.systemDefault()

    @After fun stop() = stand.close()

    private fun text(id: Int) = stand.app.getString(id)
    /**
     * Matches a substring of either the visible text or the content description in the unmerged
     * tree, so text inside a merged row, or a block spoken only through its description, still
     * counts. It returns false rather than failing when nothing matches, which suits the polling
     * in until.
     */
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    /** Taps a row once the detail's last call returned (rows are disabled while one runs). */
    private fun tapWhenReady(label: Int) {
        // A disabled row would swallow the click, and the test would then wait for an outcome that
        // never comes, so it first polls for an enabled node with the label.
        until { compose.onAllNodes(hasText(text(label)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(label)).performScrollTo().performClick()
    }

    private fun seed(title: String, day: LocalDate, hour: Int, organizer: String = stand.owner.email): CalendarEntry {
        val start = day.atTime(LocalTime.of(hour, 0)).atZone(zone).toInstant()
        // primary!! throws if the owner's book has no primary calendar, which is why every test
        // that seeds calls connectGoogle first.
        val calendarId = stand.control.calendar.book(stand.owner).primary!!.id
        return CalendarEntry("ev${System.nanoTime()}", calendarId, organizer, title, start, start.plusSeconds(3600))
            .also { stand.control.calendar.events += it }
    }

    /**
     * Only headings count, and the text must match exactly, so the same date showing in an event's
     * description doesn't satisfy it.
     */
    private fun titled(text: String) = compose.onAllNodes(isHeading() and hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The screen reader's previous or next period, or zoom. */
    private fun step(label: Int) = compose.onNode(SemanticsMatcher("offers ${text(label)}") { node ->
        node.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == text(label) }
    }).fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == text(label) }.let { compose.runOnUiThread { it.action() } }

    /**
     * Opens the view menu by its description, then picks the layout by its visible text, so it can
     * only run after setContent.
     */
    private fun view(layout: Int) {
        compose.onNodeWithContentDescription(text(R.string.cal_view)).performClick()
        compose.onNodeWithText(text(layout)).performClick()
    }

    @Test fun theCalendarShowsItsEventsInEachView() {
        stand.connectGoogle()
        val today = LocalDate.now(zone)
        seed("Design review", today, 10)
        seed("Retro", today.plusDays(1), 15)
        // The trailing lambda receives the link when a meeting is joined; it is ignored here.
        compose.setContent { CalendarScreen(stand.account) {} }
        view(R.string.cal_layout_day)
        until { shows("Design review") }
        // Pinched apart, the hours grow.
        val block = compose.onNode(hasContentDescription("Design review", substring = true))
        // The block's height before the pinch is the baseline, and the wait below only needs it to
        // grow, not to reach a set size.
        val before = block.fetchSemanticsNode().size.height
        // The two fingers start 10 px apart around the centre and end 240 px apart, a vertical
        // spread along the hour axis.
        compose.onRoot().performTouchInput { pinch(center - Offset(0f, 5f), center - Offset(0f, 120f), center + Offset(0f, 5f), center + Offset(0f, 120f)) }
        until { block.fetchSemanticsNode().size.height > before }
        view(R.string.cal_layout_three_days)
        until { shows("Design review") && shows("Retro") }
        // Two days: today's and tomorrow's heads, not the day after (the strip keeps it unspoken).
        view(R.string.cal_layout_two_days)
        val head = { day: LocalDate -> compose.onAllNodes(hasContentDescription(CalendarChrome.date(day, "EEEEMMMMd"))).fetchSemanticsNodes().isNotEmpty() }
        // The absence of the third head alone would hold before the view loads, so it is only
        // trusted together with the two heads and Retro being present.
        until { head(today) && head(today.plusDays(1)) && !head(today.plusDays(2)) && shows("Retro") }
        view(R.string.cal_layout_day)
        // Back in Day, the next-period action should move the heading to tomorrow.
        step(R.string.cal_next)
        until { titled(CalendarChrome.date(today.plusDays(1), "EEEEMMMMd")) }
        // Swiped rightwards, the day before comes back.
        compose.onRoot().performTouchInput { swipeRight() }
        until { titled(CalendarChrome.date(today, "EEEEMMMMd")) }
        view(R.string.cal_layout_month)
        until { shows("Design review") && shows("Retro") }
        view(R.string.cal_layout_list)
        until { shows("Design review") && shows("Retro") }
    }

    /**
     * Interrupts the settling animation with a second touch, then checks that the page lands one
     * day ahead and not two.
     */
    @Test fun aSwipeBegunWhileThePageSettlesStartsFromRest() {
        val today = LocalDate.now(zone)
        compose.setContent { CalendarScreen(stand.account) {} }
        view(R.string.cal_layout_day)
        until { titled(CalendarChrome.date(today, "EEEEMMMMd")) }
        // Swiped leftwards, and touched again while the day is still sliding off.
        compose.mainClock.autoAdvance = false
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.mainClock.advanceTimeBy(50)
        compose.onRoot().performTouchInput { down(center); moveBy(Offset(-40f, 0f)) }
        // Two seconds let the page settle while the second finger is still held.
        compose.mainClock.advanceTimeBy(2000)
        // Once it has settled on the next day, the finger moves a little and lets go: the day stays.
        compose.onRoot().performTouchInput { repeat(4) { moveBy(Offset(5f, 0f), delayMillis = 100) }; up() }
        compose.mainClock.advanceTimeBy(2000)
        compose.mainClock.autoAdvance = true
        // Waiting for either candidate lets a wrong landing fail on the assert below, rather than
        // on a timeout.
        until { titled(CalendarChrome.date(today.plusDays(1), "EEEEMMMMd")) || titled(CalendarChrome.date(today.plusDays(2), "EEEEMMMMd")) }
        assertTrue(titled(CalendarChrome.date(today.plusDays(1), "EEEEMMMMd")))
    }

    @Test fun theSecondZonesHoursFollowTheWallClockOnAClockChangeDay() {
        // 05:00 in New York on the spring change (EDT, -4) is 09:00 in UTC, not 10:00.
        val day = LocalDate.of(2026, 3, 8)
        // secondaryHour takes the hour in the first zone, the day and the two zones. Because the
        // UTC offset in force on that day applies, 5 + 4 gives 9.
        assertEquals(9, CalendarDisplay.secondaryHour(5, day, ZoneId.of("America/New_York"), ZoneId.of("UTC")))
    }

    /**
     * A day ten days out is reached only through the link, never by stepping, so the heading shows
     * that the day query was read.
     */
    @Test fun aDayOpensFromItsLink() {
        val day = LocalDate.now(zone).plusDays(10)
        val navigator = WorkspaceNavigator {}
        compose.setContent {
            CompositionLocalProvider(LocalWorkspaceNavigator provides navigator) { CalendarScreen(stand.account) {} }
        }
        view(R.string.cal_layout_day)
        // open runs on the UI thread because it changes state the composition observes; the day
        // query is LocalDate's ISO form.
        compose.runOnUiThread { navigator.open(MemberSurface.CALENDAR, "/calendar?day=$day") }
        until { titled(CalendarChrome.date(day, "EEEEMMMMd")) }
    }

    @Test fun anEventIsRescheduledByDraggingIt() {
        stand.connectGoogle()
        val event = seed("Planning", LocalDate.now(zone), 11)
        val start = event.start
        compose.setContent { CalendarScreen(stand.account) {} }
        until { shows("Planning") }
        // Holds the press 100 ms past the long-press timeout to arm the drag, moves 240 px down in
        // eight 30 px steps, then drops.
        compose.onNodeWithText("Planning", substring = true, useUnmergedTree = true).performScrollTo().performTouchInput {
            down(center)
            move(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(8) { moveBy(Offset(0f, 30f)) }
            up()
        }
        until { event.start > start }
    }

    @Test fun anInvitationOpensFromItsLinkIsAnsweredHiddenFromNextCopiedAndJoined() {
        stand.connectGoogle()
        val day = LocalDate.now(zone).plusDays(3)
        // The organizer is someone else and the owner is a guest who has not replied, so the
        // detail offers replies; roomSlug and joinUrl give it a meeting to copy and join.
        val invite = seed("Board sync", day, 14, organizer = "ada@elsewhere.org").apply {
            calendarId = "ada@elsewhere.org"
            guests[stand.owner.email] = "needsAction"
            roomSlug = "ada"
            joinUrl = "${stand.workspace.webOrigin}/room/ada"
        }
        val navigator = WorkspaceNavigator {}
        var joined: String? = null
        compose.setContent {
            CompositionLocalProvider(LocalWorkspaceNavigator provides navigator) { CalendarScreen(stand.account) { joined = it } }
        }
        compose.runOnUiThread { navigator.open(MemberSurface.CALENDAR, "/calendar/event/${invite.id}?day=$day") }
        // Both appear once the detail has loaded the event by the id in the link.
        until { shows(text(R.string.cal_going)) && shows("Board sync") }
        compose.onNodeWithText(text(R.string.cal_rsvp_accepted)).performClick()
        until { invite.guests[stand.owner.email] == "accepted" }
        // The hint is checked before hiding, while the event still counts in Next.
        assertTrue(shows("Hiding leaves this event out of Next, and out of the calendar unless Show hidden events is on"))
        tapWhenReady(R.string.cal_hide_from_next)
        // Hiding is stored as a demoted event key in the owner's preferences, and the row flips to
        // its Show label.
        until { stand.control.calendar.book(stand.owner).preferences.demotedEventKeys.orEmpty().isNotEmpty() && shows(text(R.string.cal_show_in_next)) }
        compose.onNodeWithContentDescription(text(R.string.cal_copy_link)).performScrollTo().performClick()
        val clip = stand.app.getSystemService(ClipboardManager::class.java)!!.primaryClip
        // The clipboard's first item must equal the event's joinUrl exactly.
        assertEquals(invite.joinUrl, clip?.getItemAt(0)?.text)
        compose.onNodeWithText(text(R.string.cal_join_meeting)).performScrollTo().performClick()
        // Join hands the link to the screen's callback, which stores it in joined.
        until { joined == invite.joinUrl }
    }

    @Test fun aGuestWhoIsAContactOpensInWork() {
        stand.connectGoogle()
        // The contact's email matches a guest on the event, so the detail shows that guest with
        // title and organization joined by a middle dot.
        stand.control.contacts.contacts["c1"] = CrmContactDetail("c1", name = "Ada Lima", title = "Engineer", organizationName = "Harbour", email = "ada@elsewhere.org", emails = listOf("ada@elsewhere.org"),
            projects = emptyList(), leads = emptyList(), interactions = emptyList(), metBy = emptyList())
        val day = LocalDate.now(zone).plusDays(1)
        val event = seed("Intro", day, 10).apply { guests["ada@elsewhere.org"] = "accepted" }
        var surface: MemberSurface? = null
        val navigator = WorkspaceNavigator { surface = it }
        compose.setContent {
            CompositionLocalProvider(LocalWorkspaceNavigator provides navigator) { CalendarScreen(stand.account) {} }
        }
        compose.runOnUiThread { navigator.open(MemberSurface.CALENDAR, "/calendar/event/${event.id}?day=$day") }
        until { shows("Engineer · Harbour") }
        compose.onNodeWithText("Ada Lima").performScrollTo().performClick()
        until { surface == MemberSurface.WORK }
        // take returns the path the navigator was last asked to open for Work.
        assertEquals("/work/contact/c1", navigator.take(MemberSurface.WORK))
    }

    @Test fun aTaskDueTodayOpensFromTheListIntoItsProjectBesideItsMilestone() {
        stand.connectGoogle()
        stand.control.work.subjects += CrmSubjectWire(id = "p1", kind = CrmSubjectKind.PROJECT, title = "Harbour bridge", status = "open")
        // Due today and tied to p1, so the List view shows it today and its detail offers to open
        // the project.
        stand.control.work.tasks["t1"] = CrmTaskWire("t1", "Order steel", status = "open", responsibleParty = "us", dueDate = LocalDate.now(zone).toString(), projectId = "p1")
        // A goal of the project dated today is a milestone.
        stand.control.work.goals += "p1" to CrmGoal("g1", "Steel on site", GoalStatus.OPEN, LocalDate.now(zone).toString(), createdAt = "2026-01-05T09:00:00Z")
        var surface: MemberSurface? = null
        val navigator = WorkspaceNavigator { surface = it }
        compose.setContent {
            CompositionLocalProvider(LocalWorkspaceNavigator provides navigator) { CalendarScreen(stand.account) {} }
        }
        view(R.string.cal_layout_list)
        until { shows("Order steel") && shows("Steel on site") }
        // The pager keeps the periods either side composed, off screen; the row tapped is the one on it.
        val rows = compose.onAllNodes(hasText("Order steel"))
        // indexOfFirst returns -1 when no copy is on screen, and indexing with -1 fails the test.
        rows[rows.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0 && !it.boundsInRoot.isEmpty }].performClick()
        val open = stand.app.getString(R.string.cal_open_subject, "Harbour bridge")
        until { shows(open) }
        compose.onNodeWithText(open).performScrollTo().performClick()
        until { surface == MemberSurface.WORK }
        // The project path carries pane=tasks because a task was opened.
        assertEquals("/work/project/p1?pane=tasks", navigator.take(MemberSurface.WORK))
    }

    @Test fun anEventIsFiledUnderAProjectKeptOnAReloadAndUnfiled() {
        stand.connectGoogle()
        stand.control.work.subjects += CrmSubjectWire(id = "p1", kind = CrmSubjectKind.PROJECT, title = "Harbour bridge", status = "open")
        val day = LocalDate.now(zone).plusDays(2)
        val event = seed("Site visit", day, 9)
        val navigator = WorkspaceNavigator {}
        var screen by mutableIntStateOf(0)
        compose.setContent {
            key(screen) { CompositionLocalProvider(LocalWorkspaceNavigator provides navigator) { CalendarScreen(stand.account) {} } }
        }
        compose.runOnUiThread { navigator.open(MemberSurface.CALENDAR, "/calendar/event/${event.id}?day=$day") }
        until { shows(text(R.string.cal_not_filed)) }
        compose.onNodeWithText(text(R.string.cal_not_filed)).performScrollTo().performClick()
        until { shows("Harbour bridge") }
        compose.onNodeWithText("Harbour bridge").performClick()
        val filed = { stand.control.calendar.book(stand.owner).preferences.eventSubjects }
        // eventSubjects maps events to subjects; an entry titled with the project shows that the
        // filing was stored.
        until { filed().values.any { it.title == "Harbour bridge" } && shows(text(R.string.cal_unfile)) }
        // A new screen reads the event again.
        compose.runOnUiThread { screen++; navigator.open(MemberSurface.CALENDAR, "/calendar/event/${event.id}?day=$day") }
        // Waiting for either label lets a lost filing fail on the assert rather than on a timeout.
        until { shows(text(R.string.cal_unfile)) || shows(text(R.string.cal_not_filed)) }
        assertTrue(shows(text(R.string.cal_unfile)))
        tapWhenReady(R.string.cal_unfile)
        // Unfiling empties the map, and the row returns to Not filed.
        until { filed().isEmpty() && shows(text(R.string.cal_not_filed)) }
    }
}
