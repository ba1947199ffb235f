/*
 * Builds the calendar-sources settings screen in Compose. The sheet puts a fixed header above a
 * scrolling column that holds CalendarSources. CalendarSources reads everything it shows from
 * CalendarStore and sends every toggle and action back to the store. Store calls that suspend
 * (remove, unsubscribe, subscribe) run on the composition's coroutine scope. Sections appear in a
 * fixed order: Google accounts, one section per source group, the ICS subscription field, device
 * calendars, then workspace layers. The subscription address and its in-progress flag are local
 * remembered state, so they reset when the composable leaves composition.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.CalSource
import work.starlings.android.R
import work.starlings.android.ui.CaptionLabel
import work.starlings.android.ui.ListActionRow
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.work.LocalKindNames

/** The Calendars sheet: where the calendar's events come from, and which of them show. */
@Composable
fun CalendarSourcesSheet(store: CalendarStore, onDone: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        SheetHeader(stringResource(R.string.cal_calendars), stringResource(R.string.cal_done), onDone)
        // CalendarSources emits its sections straight into the caller's layout, with no wrapper of
        // its own. This column's 20dp spacing is therefore what separates them, and scrolling here
        // keeps the header above fixed.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            CalendarSources(store)
        }
    }
}

/**
 * The sources themselves, shared with the calendar settings: Google accounts (connect, add,
 * remove), every calendar by its account with show/hide and whether it is in Starlings at all,
 * ICS subscriptions, the phone's own calendars with their access, and the workspace layers.
 */
@Composable
fun CalendarSources(store: CalendarStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = Starlings.colors
    // connect.busy holds the target currently being connected, or null when idle. Both Google
    // buttons read it to pick their label and to disable themselves while either flow runs. A
    // failure message is written into store.errorMessage. An own-account connection marks the
    // store connected, while an added account passes its response's account on.
    val connect = rememberGoogleCalendarConnect(
        store.account,
        onFailure = { store.errorMessage = it },
        onConnected = { connected ->
            when (connected) {
                is GoogleCalendarConnected.Own -> store.noteGoogleConnected()
                is GoogleCalendarConnected.Account -> store.noteGoogleAccountAdded(connected.response.account)
            }
        },
    )

    ListSection(stringResource(R.string.cal_google_calendar)) {
        // Comparing with true means both null and false show the connect button.
        if (store.googleConnected != true) {
            ListActionRow(
                stringResource(if (connect.busy == GoogleCalendarTarget.OWN) R.string.cal_connecting else R.string.cal_connect_google),
                Icons.Outlined.EditCalendar,
                { connect.start(GoogleCalendarTarget.OWN) },
                enabled = connect.busy == null,
            )
        } else {
            // Each removable account gets a delete row. The pair destructures into the email shown
            // in the label and the id that removeAccount receives.
            store.removableAccounts.forEach { (email, id) ->
                ListActionRow(
                    stringResource(R.string.cal_remove_named, email),
                    Icons.Outlined.Delete,
                    { scope.launch { store.removeAccount(id) } },
                    tint = colors.danger,
                )
            }
            ListActionRow(
                stringResource(if (connect.busy == GoogleCalendarTarget.ACCOUNT) R.string.cal_adding_account else R.string.cal_add_google_account),
                Icons.Filled.Add,
                { connect.start(GoogleCalendarTarget.ACCOUNT) },
                enabled = connect.busy == null,
            )
        }
    }

    // disabled is read once per group. It drives three things: the toggle, whether the hide-all
    // and per-calendar rows appear at all, and the footer under the section.
    store.sourceGroups.forEach { (group, calendars) ->
        val disabled = store.isAccountDisabled(group)
        Column {
            ListSection(group) {
                ListRow {
                    // The toggle shows the inverse of disabled, so switching it on calls
                    // setAccountDisabled(group, false).
                    StarlingsToggle(stringResource(R.string.cal_show_in_starlings), !disabled, { store.setAccountDisabled(group, !it) })
                }
                if (!disabled) {
                    // hidden applies to the whole group. The single row flips it, and its label
                    // names the opposite action (show all when hidden).
                    val hidden = store.isAccountHidden(group)
                    ListActionRow(
                        stringResource(if (hidden) R.string.cal_show_all else R.string.cal_hide_all),
                        Icons.Outlined.Visibility,
                        { store.setAccountHidden(group, !hidden) },
                    )
                    calendars.forEach { calendar ->
                        ListRow(divider = true) {
                            // The toggle controls only visibility. The caption beneath reports the
                            // separate per-calendar disabled state, which nothing on this screen
                            // changes.
                            StarlingsToggle(calendar.title, !store.isHidden(calendar), { store.setHidden(calendar, !it) })
                            Text(
                                stringResource(if (store.isDisabled(calendar)) R.string.cal_not_in_starlings else R.string.cal_shown),
                                color = colors.secondary,
                                style = StarlingsType.caption,
                            )
                        }
                        // Only calendars from an ICS subscription get an unsubscribe row. Device
                        // and Google calendars show toggles alone.
                        if (calendar.source == CalSource.SUBSCRIPTION) {
                            ListActionRow(
                                stringResource(R.string.cal_unsubscribe),
                                Icons.Outlined.Delete,
                                { scope.launch { store.unsubscribe(calendar) } },
                                tint = colors.danger,
                            )
                        }
                    }
                }
            }
            // The footer sits outside ListSection, so it renders below the section box and not as
            // a row inside it.
            if (disabled) ListFooter(stringResource(R.string.cal_account_not_in_starlings))
        }
    }

    var address by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    Column {
        ListSection(stringResource(R.string.cal_paste_url)) {
            ListRow {
                StarlingsField(address, { address = it }, stringResource(R.string.cal_subscription_placeholder))
            }
            ListActionRow(
                stringResource(if (adding) R.string.cal_adding else R.string.cal_add),
                Icons.Filled.Add,
                {
                    // adding is set before the launch so the button reads as adding and is
                    // disabled on the next recomposition. It is cleared once subscribe returns,
                    // whether the result is true or false.
                    adding = true
                    scope.launch {
                        // The field is emptied only when subscribe reports success, so a rejected
                        // address stays in place for editing. Any subscriptionError is then shown
                        // in the footer below.
                        if (store.subscribe(address)) address = ""
                        adding = false
                    }
                },
                enabled = !adding && address.isNotBlank(),
            )
        }
        store.subscriptionError?.let { ListFooter(it) }
    }

    Column {
        ListSection(stringResource(R.string.cal_on_this_device)) {
            ListRow {
                StarlingsToggle(stringResource(R.string.cal_include_local), store.includesLocalCalendars, store::includeLocalCalendars)
            }
            if (store.includesLocalCalendars) {
                // Exactly one row is shown for the access state: a checking caption while UNKNOWN,
                // a shortcut to the app's settings when DENIED, and, when GRANTED, a caption only
                // if allCalendars holds no DEVICE-source calendar.
                when (store.deviceAccess) {
                    DeviceCalendars.Access.UNKNOWN -> ListRow(divider = true) {
                        CaptionLabel(stringResource(R.string.cal_checking_calendar_access))
                    }
                    DeviceCalendars.Access.DENIED -> ListActionRow(
                        stringResource(R.string.cal_allow_calendar_access),
                        Icons.Outlined.Settings,
                        { openAppSettings(context) },
                    )
                    DeviceCalendars.Access.GRANTED -> if (store.allCalendars.none { it.source == CalSource.DEVICE }) {
                        ListRow(divider = true) { CaptionLabel(stringResource(R.string.cal_no_device_calendars)) }
                    }
                }
            }
        }
        // The footer is shown in both states; only its text follows includesLocalCalendars.
        ListFooter(stringResource(if (store.includesLocalCalendars) R.string.cal_local_new_hidden else R.string.cal_local_off))
    }

    val names = LocalKindNames.current
    ListSection(stringResource(R.string.cal_workspace_layers)) {
        // Rows follow the declaration order of CalendarLayerKind, and only the first row has no
        // divider. Toggling a row calls the kind overload of setHidden with the inverse of the
        // switch.
        CalendarLayerKind.entries.forEachIndexed { index, kind ->
            ListRow(divider = index > 0) {
                StarlingsToggle(CalendarLayerChrome.title(context, kind), !store.isHidden(kind), { store.setHidden(kind, !it) })
                CaptionLabel(CalendarLayerChrome.caption(context, names, kind), CalendarLayerChrome.icon(kind))
            }
        }
    }
}
