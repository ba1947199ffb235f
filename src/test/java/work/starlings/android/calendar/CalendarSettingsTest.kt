package work.starlings.android.calendar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.workspace.CalendarScreen
import work.starlings.android.workspace.settings.SettingsSheet
import work.starlings.stubs.control.calendar
import work.starlings.stubs.weather.WeatherServer

/** The Settings' calendar page, then the Calendar tab it shapes: weather on the day heads. */
@RunWith(RobolectricTestRunner::class)
class CalendarSettingsTest {
    @get:Rule val compose = createComposeRule()
    private val stand = CalendarStandIn()
    private val weather = WeatherServer().also { System.setProperty("starlings.weather", it.origin) }
    private var settingsOpen by mutableStateOf(true)

    @Before fun open() {
        stand.connectGoogle()
        compose.setContent {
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
        until { !settingsOpen && shows(text(R.string.cal_view)) }
        compose.onNodeWithContentDescription(text(R.string.cal_view)).performClick()
        compose.onNodeWithText(text(layout)).performClick()
    }

    @Test fun aPlaceChosenInSettingsPutsTheWeatherOnTheDayHeads() {
        press(text(R.string.settings_cal_weather))
        compose.onNodeWithContentDescription(text(R.string.cal_weather_city)).performTextInput("Lisb")
        press(text(R.string.cal_search))
        until { shows("Lisbon, Portugal") }
        press("Lisbon, Portugal")
        closeSettingsAndView(R.string.cal_layout_day)
        until { shows("°/") }
    }

    @Test fun bookingHoursShowAsAvailabilityWhoseDetailOpens() {
        press(text(R.string.settings_cal_booking))
        until { shows(text(R.string.booking_take)) }
        compose.onNodeWithContentDescription(text(R.string.booking_take)).performScrollTo().performClick()
        press(text(R.string.booking_save))
        until { stand.control.calendar.book(stand.owner).booking.active }
        closeSettingsAndView(R.string.cal_layout_list)
        until { shows(text(R.string.cal_layer_available)) }
        // The pager keeps the periods either side composed, off screen (and lazy rows unplaced); the row tapped is on it.
        val rows = compose.onAllNodes(hasText(text(R.string.cal_layer_available)))
        rows[rows.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0 && !it.boundsInRoot.isEmpty }].performClick()
        until { shows(text(R.string.cal_layer_availability_caption)) }
    }
}
