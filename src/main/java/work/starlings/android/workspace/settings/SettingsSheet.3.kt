/*
 * Helpers for a settings sheet: they route back navigation, pick the body for the selected page,
 * and map pages and groups to their string resources and icons. Two caller-owned MutableStates
 * carry the navigation: pageState holds the selected page key, and paneIdState holds the open
 * calendar pane id. settingsPageContent writes paneIdState when a calendar pane is opened or
 * closed. back reads the same state and clears it before pageState. BackButton is the on-screen
 * control a caller can wire to that back step.
 */
package work.starlings.android.workspace.settings

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MeetingRoom
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import work.starlings.android.OwnerAccount
import work.starlings.android.ui.Starlings
import work.starlings.android.workspace.calendar.CalendarStore

/** Closes an open calendar pane first; otherwise clears the selected page unless it is kept. */
private fun back(
    pane: CalendarPane?,
    keepPage: Boolean,
    paneIdState: MutableState<String?>,
    pageState: MutableState<String?>,
) {
    // A pane ranks above the page. With a pane open and keepPage false, the first call only closes
    // the pane and the page stays. A second call then clears the page.
    if (pane != null) {
        paneIdState.value = null
        return
    }
    // When keepPage is true, back does nothing once no pane is open, so the selected page stays on
    // screen.
    if (!keepPage) {
        pageState.value = null
    }
}

/** Shows the content of the selected settings page, or the index when no page is selected. */
@Composable
private fun settingsPageContent(page: SettingsPages.Page?,
    onPage: (SettingsPages.Page) -> Unit,
    account: OwnerAccount,
    store: CalendarStore?,
    openPane: CalendarPane?,
    paneIdState: MutableState<String?>,
) {
    // A null page shows the index. Picking an entry there reports it through onPage; storing it as
    // the selection is left to the caller.
    when (page) {
        null -> Index(onPage = onPage)
        SettingsPages.Page.ACCOUNT -> AccountPage(account)
        // HOME has no body here and renders nothing.
        SettingsPages.Page.HOME -> {}
        SettingsPages.Page.WORK -> WorkSettingsPage(account)
        // Without a calendar store the CALENDAR page renders nothing, neither the list nor a pane.
        SettingsPages.Page.CALENDAR -> if (store != null) {
            val pane = openPane
            // Opening a pane stores only its id in paneIdState. Closing it from inside the pane
            // clears that state, which returns to the calendar list.
            if (pane != null) CalendarSettingsPane(store, pane) { paneIdState.value = null }
            else CalendarSettingsPage(store) { paneIdState.value = it.id }
        }
        SettingsPages.Page.APP_LOCK -> AppLockPage()
        SettingsPages.Page.ROOM -> RoomPage(account)
        SettingsPages.Page.NOTIFICATIONS -> NotificationsPage()
        SettingsPages.Page.CALLS -> CallsPage()
        SettingsPages.Page.APPEARANCE -> AppearancePage(account)
        SettingsPages.Page.ABOUT -> AboutPage()
    }
}

/** Returns the first listed page other than HOME. */
private fun firstPage(): SettingsPages.Page = SettingsPages
    .groups(languageAvailable)
    .flatMap { (_, pages) -> pages }
    .first { SettingsPages.Page.HOME != it }

/**
 * Maps every page to its title resource. Because the when is exhaustive, adding a Page value will
 * not compile until it gets a title here and an icon below.
 */
private fun title(page: SettingsPages.Page): Int = when (page) {
    SettingsPages.Page.ACCOUNT -> work.starlings.android.R.string.settings_page_account
    SettingsPages.Page.HOME -> work.starlings.android.R.string.settings_page_home
    SettingsPages.Page.WORK -> work.starlings.android.R.string.settings_page_work
    SettingsPages.Page.CALENDAR -> work.starlings.android.R.string.settings_page_calendar
    SettingsPages.Page.APP_LOCK -> work.starlings.android.R.string.lock_title
    SettingsPages.Page.ROOM -> work.starlings.android.R.string.settings_page_room
    SettingsPages.Page.NOTIFICATIONS -> work.starlings.android.R.string.settings_page_notifications
    SettingsPages.Page.CALLS -> work.starlings.android.R.string.settings_page_calls
    SettingsPages.Page.APPEARANCE -> work.starlings.android.R.string.settings_page_appearance
    SettingsPages.Page.ABOUT -> work.starlings.android.R.string.settings_page_about
}

/**
 * Icons are decorative lookups that pair one-to-one with title.
 */
private fun icon(page: SettingsPages.Page): ImageVector = when (page) {
    SettingsPages.Page.ACCOUNT -> Icons.Outlined.AccountCircle
    SettingsPages.Page.HOME -> Icons.Outlined.Home
    SettingsPages.Page.WORK -> Icons.Outlined.Inbox
    SettingsPages.Page.CALENDAR -> Icons.Outlined.CalendarMonth
    SettingsPages.Page.APP_LOCK -> Icons.Outlined.Lock
    SettingsPages.Page.ROOM -> Icons.Outlined.MeetingRoom
    SettingsPages.Page.NOTIFICATIONS -> Icons.Outlined.Notifications
    SettingsPages.Page.CALLS -> Icons.Outlined.Call
    SettingsPages.Page.APPEARANCE -> Icons.Outlined.Palette
    SettingsPages.Page.ABOUT -> Icons.Outlined.Info
}

/**
 * Returns the heading resource for each group used by the index.
 */
private fun groupTitle(group: SettingsPages.Group): Int = when (group) {
    SettingsPages.Group.ACCOUNT -> work.starlings.android.R.string.settings_group_account
    SettingsPages.Group.PREFERENCES -> work.starlings.android.R.string.settings_group_preferences
    SettingsPages.Group.SECURITY -> work.starlings.android.R.string.settings_group_security
    SettingsPages.Group.SYSTEM -> work.starlings.android.R.string.settings_group_system
}

/** Per-app language settings exist from Android 13 on. */
private val languageAvailable: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

@Composable
private fun BackButton(modifier: Modifier, action: () -> Unit) {
    // The label is read during composition so the semantics block below can capture a plain
    // string.
    val label = stringResource(work.starlings.android.R.string.settings_back)
    // The 40dp square is both the visible area and the touch area, with the arrow centred in it.
    Box(
        modifier = modifier
            .size(40.dp)
            .clickable(onClick = action, role = Role.Button)
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
                // Returning true reports the accessibility click as handled.
                onClick { action(); true }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has a null description because the enclosing box already carries the label. The
        // auto-mirrored arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Starlings.colors.primary)
    }
}
