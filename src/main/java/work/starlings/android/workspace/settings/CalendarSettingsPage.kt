package work.starlings.android.workspace.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.workspace.ErrorAlert
import work.starlings.android.workspace.calendar.CalendarBookingHours
import work.starlings.android.workspace.calendar.CalendarDisplaySections
import work.starlings.android.workspace.calendar.CalendarLayerChrome
import work.starlings.android.workspace.calendar.CalendarLayerKind
import work.starlings.android.workspace.calendar.CalendarSources
import work.starlings.android.workspace.calendar.CalendarStore
import work.starlings.android.workspace.calendar.CalendarUpcomingSelection
import work.starlings.android.workspace.calendar.CalendarWeatherSettings
import work.starlings.android.workspace.calendar.rememberDeviceCalendarAccess

/** The calendar store the settings' calendar page works on, loaded once per account. */
@Composable
internal fun rememberSettingsCalendarStore(account: OwnerAccount): CalendarStore {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    return remember(account) { CalendarStore(context, account, scope).also { it.reload() } }
}

@Composable
internal fun calendarPaneTitle(pane: CalendarPane): String = stringResource(paneTitle(pane))

private fun paneTitle(pane: CalendarPane): Int = when (pane) {
    CalendarPane.SOURCES -> R.string.settings_cal_sources
    CalendarPane.UPCOMING -> R.string.settings_cal_upcoming
    CalendarPane.DISPLAY -> R.string.settings_cal_display
    CalendarPane.WEATHER -> R.string.settings_cal_weather
    CalendarPane.LAYERS -> R.string.cal_workspace_layers
    CalendarPane.NEW_EVENTS -> R.string.cal_new_events
    CalendarPane.BOOKING -> R.string.settings_cal_booking
}

private fun paneDetail(pane: CalendarPane): Int = when (pane) {
    CalendarPane.SOURCES -> R.string.settings_cal_sources_detail
    CalendarPane.UPCOMING -> R.string.settings_cal_upcoming_detail
    CalendarPane.DISPLAY -> R.string.settings_cal_display_detail
    CalendarPane.WEATHER -> R.string.settings_cal_weather_detail
    CalendarPane.LAYERS -> R.string.settings_cal_layers_detail
    CalendarPane.NEW_EVENTS -> R.string.settings_cal_new_events_detail
    CalendarPane.BOOKING -> R.string.settings_cal_booking_detail
}

/** The calendar page: its panes in two groups, sources first, each opening in place. */
@Composable
internal fun CalendarSettingsPage(store: CalendarStore, onOpenPane: (CalendarPane) -> Unit) {
    listOf(
        R.string.settings_cal_accounts_and_sources to listOf(CalendarPane.SOURCES, CalendarPane.UPCOMING),
        R.string.settings_cal_behavior to CalendarPane.entries.drop(2),
    ).forEach { (group, panes) ->
        ListSection(stringResource(group)) {
            panes.forEachIndexed { index, pane ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) { onOpenPane(pane) }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(calendarPaneTitle(pane), style = StarlingsType.body, color = Starlings.colors.primary)
                    Text(stringResource(paneDetail(pane)), style = StarlingsType.footnote, color = Starlings.colors.secondary)
                }
                if (index < panes.lastIndex) WorkDivider()
            }
        }
    }
}

/** One calendar pane's settings; [onClose] returns to the calendar page. */
@Composable
internal fun CalendarSettingsPane(store: CalendarStore, pane: CalendarPane, onClose: () -> Unit) {
    val context = LocalContext.current
    when (pane) {
        CalendarPane.SOURCES -> {
            // As on the Calendar tab: the phone's calendars ask for access, and the store's errors show.
            rememberDeviceCalendarAccess(store)
            CalendarSources(store)
            store.errorMessage?.let { ErrorAlert(it) { store.errorMessage = null } }
        }
        CalendarPane.UPCOMING -> CalendarUpcomingSelection(store, onClose)
        CalendarPane.DISPLAY -> CalendarDisplaySections(store)
        CalendarPane.WEATHER -> CalendarWeatherSettings(store)
        CalendarPane.LAYERS -> ListSection(stringResource(R.string.cal_workspace_layers)) {
            CalendarLayerKind.entries.forEachIndexed { index, kind ->
                ListRow(divider = index < CalendarLayerKind.entries.lastIndex) {
                    StarlingsToggle(
                        label = CalendarLayerChrome.title(context, kind),
                        on = !store.isHidden(kind),
                        onChange = { store.setHidden(kind, !it) },
                    )
                }
            }
        }
        CalendarPane.NEW_EVENTS -> ListSection(stringResource(R.string.cal_default_calendar)) {
            val calendars = store.writableCalendars
            calendars.forEachIndexed { index, calendar ->
                ChoiceRow(
                    text = calendar.title,
                    chosen = calendar == store.defaultWriteCalendar,
                    divider = index < calendars.lastIndex,
                    choose = { store.setDefaultWriteCalendar(calendar) },
                )
            }
        }
        CalendarPane.BOOKING -> CalendarBookingHours(store)
    }
}
