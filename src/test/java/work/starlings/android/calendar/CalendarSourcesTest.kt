package work.starlings.android.calendar

import android.Manifest
import android.content.ContentValues
import android.provider.CalendarContract
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.CalendarKeys
import work.starlings.android.R
import work.starlings.android.workspace.CalendarScreen
import work.starlings.contracts.CrmTaskWire
import work.starlings.stubs.control.CalendarEntry
import work.starlings.stubs.control.calendar

/** The Calendars sheet: Google accounts connected, an ICS feed subscribed, calendars and layers hidden, device calendars included, written and watched. */
@RunWith(RobolectricTestRunner::class)
class CalendarSourcesTest {
    @get:Rule val compose = createComposeRule()
    private val stand = CalendarStandIn()
    private val book get() = stand.control.calendar.book(stand.owner)

    @After fun stop() = stand.close()

    private fun text(id: Int) = stand.app.getString(id)
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    /**
     * When a label appears more than once, onLast takes the last match in semantics order.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text)).onLast().performScrollTo().performClick()

    @Test fun googleIsConnectedFromTheBannerAndSourcesAreChosen() {
        compose.setContent { CalendarScreen(stand.account) {} }
        until { shows(text(R.string.cal_google_not_connected)) }
        compose.onNodeWithText(text(R.string.cal_google_not_connected)).performClick()
        tap(text(R.string.cal_connect_google))
        until { shows(text(R.string.cal_add_google_account)) }
        tap(text(R.string.cal_add_google_account))
        // The added account is listed from calendar/accounts, removable (the first one is not).
        until { shows(stand.app.getString(R.string.cal_remove_named, "robin+2@org.example")) }

        val feed = File(stand.app.cacheDir, "holidays.ics").apply {
            // Stripping the hyphens from today's ISO date gives the digits-only form an all-day
            // DTSTART takes; X-WR-CALNAME supplies the title the subscription is stored under.
            writeText("BEGIN:VCALENDAR\nX-WR-CALNAME:Holidays\nBEGIN:VEVENT\nUID:h1\nSUMMARY:Harvest day\nDTSTART;VALUE=DATE:${LocalDate.now().toString().replace("-", "")}\nEND:VEVENT\nEND:VCALENDAR\n")
        }
        // The feed is subscribed by its file URI.
        compose.onNodeWithContentDescription(text(R.string.cal_subscription_placeholder)).performScrollTo().performTextInput(feed.toURI().toString())
        tap(text(R.string.cal_add))
        until { book.subscriptions.any { it.title == "Holidays" } && shows("Holidays") }

        tap("Holidays")
        // Tapping the listed feed hides it, recorded as a hidden calendar key.
        until { book.preferences.hiddenCalendarKeys.orEmpty().isNotEmpty() }

        // The phone calendar exists and the permissions are granted before the include switch is
        // tapped, so turning it on can list Family.
        family()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        tap(text(R.string.cal_include_local))
        until { book.preferences.includesLocalCalendars == true && shows("Family") }
    }

    @Test fun aLayerIsHiddenAndShownAgainFromTheSheet() {
        // A task due today shows on the calendar through the Tasks layer.
        stand.control.work.tasks["t1"] = CrmTaskWire("t1", "Order steel", status = "open", responsibleParty = "us", dueDate = LocalDate.now().toString())
        compose.setContent { CalendarScreen(stand.account) {} }
        until { shows("Order steel") }
        compose.onNodeWithContentDescription(text(R.string.cal_view)).performClick()
        compose.onNodeWithText(text(R.string.cal_calendars)).performClick()
        tap(text(R.string.cal_layer_tasks))
        // Tapping the layer once hides the task, and tapping it again brings it back.
        until { !shows("Order steel") }
        tap(text(R.string.cal_layer_tasks))
        until { shows("Order steel") }
    }

    @Test fun aCalendarLeftOutOfStarlingsStaysListedAfterAnotherViewLoads() {
        stand.connectGoogle()
        book.calendars += book.calendars.first().copy(id = "team@group", summary = "Team", primary = false)
        // Disabled calendars are keyed through CalendarKeys.google, not by the raw id.
        book.preferences = book.preferences.copy(disabledCalendarKeys = listOf(CalendarKeys.google("team@group")))
        // Twenty days ahead is outside today's Day view, so the event vanishing marks the Day load
        // finishing.
        val start = LocalDate.now().plusDays(20).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()
        stand.control.calendar.events += CalendarEntry("far", book.primary!!.id, stand.owner.email, "Board day", start, start.plusSeconds(3600))
        compose.setContent { CalendarScreen(stand.account) {} }
        view(R.string.cal_layout_month)
        until { shows("Board day") }
        // The day's load reuses the calendar list the month's read a moment ago.
        view(R.string.cal_layout_day)
        until { !shows("Board day") }
        compose.onNodeWithContentDescription(text(R.string.cal_view)).performClick()
        compose.onNodeWithText(text(R.string.cal_calendars)).performClick()
        // Team is still listed, marked as not in Starlings, even though the Day load reused the
        // list.
        until { shows(text(R.string.cal_not_in_starlings)) }
    }

    @Test fun aNewEventIsWrittenToAPhoneCalendar() {
        includeThePhone()
        compose.setContent { CalendarScreen(stand.account) {} }
        until { compose.onAllNodes(hasContentDescription(text(R.string.cal_add))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.cal_add)).performClick()
        until { compose.onAllNodes(hasText(text(R.string.cal_new_event)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.cal_new_event)).performClick()
        until { compose.onAllNodes(hasContentDescription(text(R.string.cal_meeting_title))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.cal_meeting_title)).performTextInput("Dentist")
        // The calendar picker opens through a description containing its label.
        compose.onNodeWithContentDescription(text(R.string.cal_choose_calendar), substring = true).performScrollTo().performClick()
        until { shows("Family") }
        compose.onNodeWithText("Family").performClick()
        compose.onNodeWithText(text(R.string.cal_save)).performClick()
        // Each poll advances the compose clock one frame, then reads the titles from the provider.
        until { compose.mainClock.advanceTimeByFrame(); "Dentist" in phoneTitles() }
    }

    @Test fun anEventAddedOnThePhoneShowsWhileTheCalendarIsOpen() {
        val family = includeThePhone()
        phoneEvent(family, "Dentist", 9)
        compose.setContent { CalendarScreen(stand.account) {} }
        until { shows("Dentist") }
        // Inserted after the screen has loaded, so it can only show if the screen notices the
        // provider change.
        phoneEvent(family, "School run", 11)
        until { compose.mainClock.advanceTimeByFrame(); shows("School run") }
    }

    private val app get() = stand.app

    private fun view(layout: Int) {
        compose.onNodeWithContentDescription(text(R.string.cal_view)).performClick()
        compose.onNodeWithText(text(layout)).performClick()
    }

    /**
     * Inserts a local, owner-access calendar named Family and returns its row id, the last segment
     * of the inserted URI; !! fails the test if the insert returns null.
     */
    private fun family() = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
        put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
        put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Family")
        put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
    })!!.lastPathSegment!!.toLong()

    /** Google connected, the phone's calendars included (as the sheet's switch leaves it) and readable, "Family" on the phone. */
    private fun includeThePhone(): Long {
        stand.connectGoogle()
        book.preferences = book.preferences.copy(includesLocalCalendars = true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        return family()
    }

    /**
     * A one-hour event today at a whole hour in the default zone; the provider gets epoch
     * milliseconds and the zone id.
     */
    private fun phoneEvent(calendar: Long, title: String, hour: Int) {
        val start = LocalDate.now().atTime(hour, 0).atZone(ZoneId.systemDefault())
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start.toInstant().toEpochMilli())
            put(CalendarContract.Events.DTEND, start.plusHours(1).toInstant().toEpochMilli())
            put(CalendarContract.Events.EVENT_TIMEZONE, start.zone.id)
        })
    }

    /**
     * Reads every row's title; generateSequence ends at the first null, after the last row, and
     * use closes the cursor.
     */
    private fun phoneTitles() = app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), null, null, null)!!
        .use { rows -> generateSequence { if (rows.moveToNext()) rows.getString(0) else null }.toList() }
}
