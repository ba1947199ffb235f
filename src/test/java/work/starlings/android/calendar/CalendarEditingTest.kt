/*
 * Drives the Calendar screen through a Compose test rule against CalendarStandIn, whose control
 * service holds the calendar book and event list that the assertions read back. Before the screen
 * is composed, each test connects the owner's Google account and adds a second writable calendar
 * named Team. The tests then reach controls by localized string resources and content
 * descriptions, or open event routes on the navigator, and use until blocks to wait while the
 * screen and the service catch up. Outcomes are checked on the service's stored entries, not only
 * on what the screen shows.
 */
package work.starlings.android.calendar

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Email
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.R
import work.starlings.android.ui.StarlingsToastCenter
import work.starlings.android.workspace.CalendarScreen
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.android.workspace.calendar.CalendarChrome
import work.starlings.android.workspace.calendar.CalendarSchedule
import work.starlings.contracts.CalendarAccount
import work.starlings.stubs.control.CalendarEntry
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.calendar
import work.starlings.stubs.control.calendarSeries

/** Creating, quick-adding, scheduling, moving and deleting events from the Calendar tab. */
@RunWith(RobolectricTestRunner::class)
class CalendarEditingTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Closed in stop after every test.
     */
    private val stand = CalendarStandIn()
    /**
     * Captured when the test instance is built, so it stays the original default; the clock-change
     * test uses its own London zone instead.
     */
    private val zone = ZoneId.systemDefault()
    /**
     * Provided to the screen through LocalWorkspaceNavigator, so reveal and the clock-change test
     * can open event routes on it directly.
     */
    private val navigator = WorkspaceNavigator {}
    /**
     * Read anew on each access, so checks see entries the service added or removed after setup.
     */
    private val events get() = stand.control.calendar.events

    @Before fun open() {
        stand.connectGoogle()
        // A second calendar of the account, there before the screen first reads the calendars.
        stand.control.calendar.book(stand.owner).let { it.calendars += it.calendars.first().copy(id = "team@group", summary = "Team", primary = false) }
        compose.setContent {
            CompositionLocalProvider(LocalWorkspaceNavigator provides navigator) { CalendarScreen(stand.account) {} }
        }
    }

    @After fun stop() = stand.close()

    private fun text(id: Int) = stand.app.getString(id)
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the node into view before clicking, for controls further down a scrolling form or
     * detail; press below clicks directly, for buttons already on screen such as Save.
     */
    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun press(id: Int) = compose.onNodeWithText(text(id)).performClick()
    /**
     * Waits until the field, found by its content description, exists, since it may appear only
     * after a sheet or form composes; performTextInput appends to any text already there.
     */
    private fun type(field: Int, value: String) {
        until { compose.onAllNodes(hasContentDescription(text(field))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(field)).performTextInput(value)
    }
    /**
     * Opens the add menu from its content description, then picks one of its items by text.
     */
    private fun add(item: Int) {
        until { shows(text(R.string.cal_add)) }
        compose.onNodeWithContentDescription(text(R.string.cal_add)).performClick()
        // The items stay disabled until the store has loaded a calendar they can write to (or the room).
        until { compose.onAllNodes(hasText(text(item)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(item)).performClick()
    }
    private fun pick(row: String) {
        until { compose.onAllNodes(hasText(row)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(row).performClick()
    }
    /**
     * Opens the event detail by route rather than through the grid. The day query is the entry's
     * local start day in zone. id defaults to the entry's own id but can name one occurrence of a
     * series, as in "${series.id}_1". Returns once the details heading shows.
     */
    private fun reveal(entry: CalendarEntry, id: String = entry.id) {
        val day = entry.start.atZone(zone).toLocalDate()
        compose.runOnUiThread { navigator.open(MemberSurface.CALENDAR, "/calendar/event/$id?day=$day") }
        until { shows(text(R.string.cal_details)) }
    }

    /**
     * Seeds the address book with one contact, grants the contacts permission and adds a workspace
     * member, so the guest field can offer people from both sources.
     */
    @Test fun aNewEventIsSavedWithGuestsFromTheAddressBookAndTheTeamAndARoomLink() {
        stand.app.contentResolver.insert(Email.CONTENT_URI, ContentValues().apply {
            put(Email.DISPLAY_NAME, "Zoë Lima"); put(Email.ADDRESS, "zoe@elsewhere.org")
        })
        shadowOf(stand.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        stand.control.members += ControlService.Owner("owner-ada", "ada@org.example", "Ada Lima")
        add(R.string.cal_new_event)
        type(R.string.cal_meeting_title, "Kickoff")
        type(R.string.cal_type_name_or_email, "Zo")
        // Suggestions show as name · email; clicking one adds that guest.
        until { shows("Zoë Lima · zoe@elsewhere.org") }
        compose.onNodeWithText("Zoë Lima · zoe@elsewhere.org").performScrollTo().performClick()
        type(R.string.cal_type_name_or_email, "Ada")
        until { shows("Ada Lima · ada@org.example") }
        compose.onNodeWithText("Ada Lima · ada@org.example").performScrollTo().performClick()
        compose.onNodeWithContentDescription(text(R.string.cal_add_room_link)).performScrollTo().performClick()
        press(R.string.cal_save)
        // The save mints the room link, then creates: both calls resume on the Compose clock.
        until { compose.mainClock.advanceTimeByFrame(); events.any { it.title == "Kickoff" } }
        val saved = events.single { it.title == "Kickoff" }
        // The organizer's own email is among the guests, so it is removed before the comparison
        // with the two picked addresses.
        assertEquals(setOf("zoe@elsewhere.org", "ada@org.example"), saved.guests.keys - stand.owner.email)
        assertTrue(saved.roomSlug.isNotEmpty())
        // The invites-sent notice.
        val notice = stand.app.resources.getQuantityString(R.plurals.cal_invite_notice, 2, text(R.string.cal_invites_sent), 2)
        // Waits for the toast text and for the new event to appear on screen, advancing the
        // Compose clock a frame on each check.
        until { compose.mainClock.advanceTimeByFrame(); StarlingsToastCenter.shared.current.value?.text == notice && shows("Kickoff") }
    }

    @Test fun aSentenceBecomesAReviewedEvent() {
        add(R.string.cal_quick_add_title)
        type(R.string.cal_quick_add_menu, "Lunch with Ana tomorrow at 13:00")
        press(R.string.cal_next_step)
        until { shows(text(R.string.cal_save)) && shows("Lunch") }
        press(R.string.cal_save)
        until { events.any { it.title.startsWith("Lunch") } }
        // The sentence said tomorrow at 13:00, so the stored start, read in the default zone, must
        // be tomorrow's date at 13:00.
        val saved = events.single { it.title.startsWith("Lunch") }.start.atZone(zone)
        assertEquals(LocalDate.now(zone).plusDays(1) to LocalTime.of(13, 0), saved.toLocalDate() to saved.toLocalTime())
    }

    /**
     * The until waits on the same entry object, so the move changes the stored entry's calendarId
     * in place rather than adding a new one.
     */
    @Test fun anEventMovesToAnotherCalendarOfItsAccount() {
        val book = stand.control.calendar.book(stand.owner)
        val start = LocalDate.now(zone).plusDays(1).atTime(11, 0).atZone(zone).toInstant()
        val entry = CalendarEntry("mv1", book.primary!!.id, stand.owner.email, "Planning", start, start.plusSeconds(1800)).also { events += it }
        reveal(entry)
        tap(R.string.cal_move_to)
        pick("Team")
        until { entry.calendarId == "team@group" }
    }

    @Test fun anEventIsEditedFromItsDetail() {
        val start = LocalDate.now(zone).plusDays(1).atTime(9, 0).atZone(zone).toInstant()
        val entry = CalendarEntry("ed1", stand.control.calendar.book(stand.owner).primary!!.id, stand.owner.email, "Review", start, start.plusSeconds(1800)).also { events += it }
        // Three guests, the organizer included, all accepted; the edit adds a fourth address, and
        // the notice counts three guests besides the organizer.
        listOf(stand.owner.email, "ada@elsewhere.org", "ben@elsewhere.org").forEach { entry.guests[it] = "accepted" }
        reveal(entry)
        tap(R.string.cal_edit)
        until { shows(text(R.string.cal_edit_event)) }
        compose.onNodeWithContentDescription(text(R.string.cal_meeting_title)).performTextReplacement("Design review")
        type(R.string.cal_type_name_or_email, "cy@elsewhere.org")
        tap(R.string.cal_add_invitee)
        press(R.string.cal_save)
        until { entry.title == "Design review" }
        // Three guests besides the organizer; the detail shows the edit once the reload lands.
        val notice = stand.app.resources.getQuantityString(R.plurals.cal_invite_notice, 3, text(R.string.cal_invites_updated), 3)
        until { compose.mainClock.advanceTimeByFrame(); StarlingsToastCenter.shared.current.value?.text == notice }
        // hasText matches case-sensitively by default, so "Design review" does not contain
        // "Review"; only the old title would still match.
        until { shows(text(R.string.cal_details)) && !shows("Review") }
    }

    @Test fun anAllDayEventKeepsWholeDaysAcrossAClockChange() {
        // London's clocks go forward on Sunday 29 March 2026, a day of 23 hours.
        val was = TimeZone.getDefault()
        // The default zone is switched so the screen formats and stores days in London time;
        // finally puts the old default back for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
        try {
            val london = ZoneId.of("Europe/London")
            val saturday = LocalDate.of(2026, 3, 28)
            // Local midnight of a day as an instant; across the change, midnight of 28 March to
            // midnight of 30 March is 47 hours, not 48.
            val midnight = { day: LocalDate -> day.atStartOfDay(london).toInstant() }
            // An all-day entry covering Saturday only, its end at Sunday's midnight and exclusive.
            val entry = CalendarEntry("ad1", stand.control.calendar.book(stand.owner).primary!!.id, stand.owner.email, "Offsite",
                midnight(saturday), midnight(saturday.plusDays(1)), allDay = true, timeZone = london.id).also { events += it }
            compose.runOnUiThread { navigator.open(MemberSurface.CALENDAR, "/calendar/event/${entry.id}?day=$saturday") }
            until { shows(text(R.string.cal_details)) }
            tap(R.string.cal_edit)
            until { shows(text(R.string.cal_edit_event)) }
            // Nodes showing a day in the EEEMMMd form. Saturday appears twice at first because the
            // end row shows the last whole day, not the exclusive end.
            val rows = { day: LocalDate -> compose.onAllNodes(hasText(CalendarChrome.date(day, "EEEMMMd"))) }
            // Clicks the picker's day by its text or description, then confirms with OK.
            fun choose(day: String) {
                compose.onNode((hasText(day) or hasContentDescription(day)) and hasClickAction()).performClick()
                compose.onNodeWithText(text(R.string.cal_ok)).performClick()
            }
            assertEquals(2, rows(saturday).fetchSemanticsNodes().size)
            // Ends picked on the Sunday: the row names the Sunday.
            rows(saturday)[1].performScrollTo().performClick()
            choose("Sunday, March 29, 2026")
            assertEquals(1, rows(saturday.plusDays(1)).fetchSemanticsNodes().size)
            // Starts moved a day earlier: the end moves a whole day with it.
            rows(saturday)[0].performScrollTo().performClick()
            choose("Friday, March 27, 2026")
            press(R.string.cal_save)
            // After the end pick the span is Saturday to Sunday, ending at Monday's midnight;
            // moving the start to Friday shifts it to Friday to Saturday. Taking 24 hours off
            // Monday's midnight would land at 23:00 on Saturday, so an end at Sunday's midnight
            // shows it moved by one calendar day.
            until { entry.start == midnight(saturday.minusDays(1)) }
            assertEquals(midnight(saturday.plusDays(1)), entry.end)
        } finally {
            TimeZone.setDefault(was)
        }
    }

    @Test fun anEventIsDuplicatedToAnotherCalendar() {
        val book = stand.control.calendar.book(stand.owner)
        val start = LocalDate.now(zone).plusDays(1).atTime(14, 0).atZone(zone).toInstant()
        val entry = CalendarEntry("dup1", book.primary!!.id, stand.owner.email, "Retro", start, start.plusSeconds(1800)).also { events += it }
        reveal(entry)
        tap(R.string.cal_duplicate_to)
        pick("Team")
        until { events.any { it.calendarId == "team@group" && it.title == "Retro" && it.start == start } }
        // Duplicating leaves the original on the primary calendar.
        assertEquals(book.primary!!.id, entry.calendarId)
    }

    @Test fun aMeetingIsScheduledWhereTheGuestIsBusy() {
        val ada = ControlService.Owner("owner-ada", "ada@org.example", "Ada Lima").also { stand.control.members += it }
        // Gives Ada a calendar account so her busy time can be read when she is invited.
        stand.control.calendar.book(ada).accounts += CalendarAccount("ada1", ada.email, 0, true, true)
        val day = CalendarSchedule.stripDays(LocalDate.now(zone), false).first()
        // Busy across the whole day in whichever zone the assistant picks.
        val start = day.atStartOfDay(zone).minusHours(14).toInstant()
        // The busy entry runs 52 hours from 14 hours before local midnight, that is from 10:00 the
        // day before to 14:00 the day after, so the day shifted up to 14 hours either way still
        // falls inside it.
        events += CalendarEntry("busy1", ada.email, ada.email, "Away", start, start.plusSeconds(52 * 3600)).apply { guests[ada.email] = "accepted" }
        add(R.string.cal_schedule)
        type(R.string.cal_type_name_or_email, ada.email)
        tap(R.string.cal_add_invitee)
        until { shows(text(R.string.cal_busy_then)) }
        press(R.string.cal_save)
        // Saving goes ahead although Ada is busy: the check waits for an event with a room link
        // that lists her as a guest.
        until { events.any { it.roomSlug.isNotEmpty() && ada.email in it.guests } }
    }

    @Test fun oneOccurrenceOrTheWholeSeriesIsDeleted() {
        val start = LocalDate.now(zone).plusDays(1).atTime(8, 0).atZone(zone).toInstant()
        // A daily series of five starting tomorrow at 08:00; suffixes _1 and _2 address single
        // occurrences of it.
        val series = stand.control.calendarSeries(stand.owner, "Standup", start, 15, everyDays = 1, count = 5)
        reveal(series, "${series.id}_1")
        tap(R.string.cal_delete)
        compose.onNodeWithText(text(R.string.cal_delete_this)).performClick()
        // Deleting one occurrence records index 1 as skipped and keeps the series; deleting the
        // series removes its entry from events.
        until { series.skipped == setOf(1) }
        reveal(series, "${series.id}_2")
        tap(R.string.cal_delete)
        compose.onNodeWithText(text(R.string.cal_delete_series)).performClick()
        until { series !in events }
    }
}
