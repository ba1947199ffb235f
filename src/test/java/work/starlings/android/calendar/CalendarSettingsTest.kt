/*
 * Composes the Settings sheet opened on its calendar page, then swaps to the Calendar screen in
 * the same composition once Done clears settingsOpen. Each test changes one setting, then checks
 * its effect on the tab or on the owner's stored book. A weather stub is started for each test,
 * and its origin is published through the starlings.weather property, which stop clears. The
 * before step connects Google and adds a second calendar before composing, because the page reads
 * the calendar list on its first load.
 */
package work.starlings.android.calendar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.workspace.CalendarScreen
import work.starlings.android.workspace.settings.SettingsSheet
import work.starlings.stubs.control.CalendarEntry
import work.starlings.stubs.control.calendar
import work.starlings.stubs.weather.WeatherServer

/** The Settings' calendar page, then the Calendar tab it shapes: weather on the day heads. */
@RunWith(RobolectricTestRunner::class)
class CalendarSettingsTest {
    @get:Rule val compose = createComposeRule()
    private val stand = CalendarStandIn()
    /**
     * The property is set while the instance is built, before open composes anything.
     */
    private val weather = WeatherServer().also { System.setProperty("starlings.weather", it.origin) }
    /**
     * Compose state, so setting it false in the close callback recomposes into CalendarScreen.
     */
    private var settingsOpen by mutableStateOf(true)

    /**
     * A getter, so each read fetches the owner's book again instead of holding an old one.
     */
    private val book get() = stand.control.calendar.book(stand.owner)

    @Before fun open() {
        stand.connectGoogle()
        // Beside the primary calendar, the member has a second one the page reads on its first load.
        book.calendars += book.calendars.first().copy(id = "team@group", summary = "Team", primary = false)
        compose.setContent {
            // The third argument is the close callback that Done triggers.
            if (settingsOpen) SettingsSheet(stand.account, {}, { settingsOpen = false }, initialPage = "calendar")
            else CalendarScreen(stand.account) {}
        }
    }

    @After fun stop() {
        stand.close()
        weather.close()
        System.clearProperty("starlings.weather")
    }

    private fun text(id: Int) = stand.app.getString(id)
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    private fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun closeSettingsAndView(layout: Int) {
        compose.onNodeWithText(text(R.string.settings_done)).performClick()
        // The view button is only opened once the sheet has gone and the screen shows it.
        until { !settingsOpen && shows(text(R.string.cal_view)) }
        compose.onNodeWithContentDescription(text(R.string.cal_view)).performClick()
        compose.onNodeWithText(text(layout)).performClick()
    }

    @Test fun aPlaceChosenInSettingsPutsTheWeatherOnTheDayHeads() {
        press(text(R.string.settings_cal_weather))
        // A partial name; the search is expected to return the full place label.
        compose.onNodeWithContentDescription(text(R.string.cal_weather_city)).performTextInput("Lisb")
        press(text(R.string.cal_search))
        until { shows("Lisbon, Portugal") }
        press("Lisbon, Portugal")
        closeSettingsAndView(R.string.cal_layout_day)
        // Waits for the degree-and-slash fragment of the weather reading on a day head.
        until { shows("°/") }
    }

    @Test fun bookingHoursShowAsAvailabilityWhoseDetailOpens() {
        press(text(R.string.settings_cal_booking))
        until { shows(text(R.string.booking_take)) }
        compose.onNodeWithContentDescription(text(R.string.booking_take)).performScrollTo().performClick()
        press(text(R.string.booking_save))
        until { book.booking.active }
        closeSettingsAndView(R.string.cal_layout_list)
        until { shows(text(R.string.cal_layer_available)) }
        // The pager keeps the periods either side composed, off screen (and lazy rows unplaced); the row tapped is on it.
        // Its spoken label begins with what the row shows.
        val rows = compose.onAllNodes(hasText(text(R.string.cal_layer_available)) and hasContentDescription(text(R.string.cal_layer_available) + ",", substring = true))
        rows[rows.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0 && !it.boundsInRoot.isEmpty }].performClick()
        until { shows(text(R.string.cal_layer_availability_caption)) }
    }

    @Test fun declinedEventsLeaveTheCalendarWhenTheDisplaySettingsSaySo() {
        val start = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()
        // Two events at 10:00 today on a calendar that isn't the owner's, each with its title as
        // id: the owner declined one and accepted the other.
        listOf("Offsite" to "declined", "Standup" to "accepted").forEach { (title, reply) ->
            stand.control.calendar.events += CalendarEntry(title, "ada@elsewhere.org", "ada@elsewhere.org", title, start, start.plusSeconds(3600))
                .apply { guests[stand.owner.email] = reply }
        }
        press(text(R.string.settings_cal_display))
        // A single tap toggles the show-declined switch from its starting state.
        compose.onNodeWithText(text(R.string.cal_show_declined), useUnmergedTree = true).performScrollTo().performClick()
        closeSettingsAndView(R.string.cal_layout_list)
        until { shows("Standup") }
        // Checked only after Standup shows, so the list has loaded and the absence is real.
        assertFalse(shows("Offsite"))
    }

    @Test fun theDefaultViewRowShowsTheViewChosen() {
        press(text(R.string.settings_cal_display))
        compose.onNodeWithContentDescription(text(R.string.cal_default_view), substring = true).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.cal_layout_three_days)).performClick()
        // The row's spoken label joins the setting's name and the chosen view with a comma and a
        // space.
        until { shows("${text(R.string.cal_default_view)}, ${text(R.string.cal_layout_three_days)}") }
    }

    @Test fun upcomingKeepsOnlyTheCalendarsLeftTicked() {
        press(text(R.string.settings_cal_upcoming))
        until { shows("Team") }
        compose.onNodeWithContentDescription("Team").performClick()
        press(text(R.string.cal_save))
        // Unticking Team and saving leaves exactly one id, the primary's.
        until { book.preferences.selectedCalendarIds == listOf(book.primary!!.id) }
    }

    @Test fun newEventsGoToTheCalendarChosenInSettings() {
        press(text(R.string.cal_new_events))
        until { shows("Team") }
        compose.onNodeWithContentDescription("Team").performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.settings_done)).performClick()
        until { !settingsOpen && shows(text(R.string.cal_add)) }
        compose.onNodeWithContentDescription(text(R.string.cal_add)).performClick()
        // The New event entry is polled until enabled before it is clicked.
        until { compose.onAllNodes(hasText(text(R.string.cal_new_event)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.cal_new_event)).performClick()
        until { compose.onAllNodes(hasContentDescription(text(R.string.cal_meeting_title))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.cal_meeting_title)).performTextInput("Offsite")
        compose.onNodeWithText(text(R.string.cal_save)).performClick()
        until { stand.control.calendar.events.any { it.title == "Offsite" } }
        // single throws if the save stored more than one Offsite.
        assertEquals("team@group", stand.control.calendar.events.single { it.title == "Offsite" }.calendarId)
    }
}
