/*
 * Shows a 32dp account icon that opens a settings sheet, either from a plain tap or from an
 * incoming request that names a page. Two saveable states drive it: whether the sheet is open and
 * which page it should start on. Both a tap and a request set these states, and the sheet is
 * composed only while open is true. Both sheet callbacks close it, and one also hands off to home
 * settings.
 */
package work.starlings.android.workspace.settings

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.AppEnvironment
import work.starlings.android.BuildConfig
import work.starlings.android.MeetingAlertPlan
import work.starlings.android.MeetingWarnings
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.Workspaces
import work.starlings.android.api.HostRoutes
import work.starlings.android.api.SettingsExtraRoutes
import work.starlings.android.api.SettingsRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.core.ui.CoreSettingsSection
import work.starlings.android.keep.ui.KeepSettingsSections
import work.starlings.android.support.Support
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.isRegularWidth
import work.starlings.android.widgets.MeetingCountdown
import work.starlings.android.widgets.MeetingCountdownRules
import work.starlings.android.workspace.calendar.CalendarStore
import work.starlings.contracts.InterfaceLanguage
import work.starlings.contracts.OwnerDeviceSummary

private val SIDEBAR_WIDTH = 220.dp

/**
 * Settings entry button with optional auto-open request.
 */
@Composable
fun SettingsButton(
    account: OwnerAccount,
    openHomeSettings: () -> Unit,
    modifier: Modifier = Modifier,
    request: SettingsRequest? = null,
) {
    // rememberSaveable keeps both values across configuration changes, so an open sheet stays open
    // at the same starting page.
    var open by rememberSaveable { mutableStateOf(false) }
    var initialPage by rememberSaveable { mutableStateOf<String?>(null) }
    val page = request?.page
    // Opens the sheet at the requested page and marks the request as handled; Home, like its index
    // row, opens home settings instead.
    LaunchedEffect(page) {
        if (page != null) {
            if (page == SettingsPages.Page.HOME.id) openHomeSettings() else {
                initialPage = page
                open = true
            }
            request?.taken()
        }
    }
    val title = stringResource(R.string.settings_title)
    Box(
        modifier = modifier
            .size(32.dp)
            .clickable(role = Role.Button) {
                // Clearing the page means a manual open never reuses a page left over from an
                // earlier request.
                initialPage = null
                open = true
            }
            .clearAndSetSemantics {
                contentDescription = title
                role = Role.Button
                onClick {
                    initialPage = null
                    open = true
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Starlings.colors.secondary,
        )
    }
    if (open) {
        SettingsSheet(
            account,
            {
                // The sheet closes first, then home settings opens.
                open = false
                openHomeSettings()
            },
            { open = false },
            initialPage,
        )
    }
}

/*
 * Renders settings inside a modal bottom sheet, as a sidebar-plus-detail row on regular width or a
 * single column on compact width. The selected page id and an optional calendar pane id live in
 * saveable state. Each composition reads them to derive the page, the pane, the header title and
 * whether back is intercepted. Selection flows through navigate, which either hands off to
 * openHomeSettings or stores the new id and clears the pane. Every back path, system or button,
 * calls the same back function with the current state holders, and both layouts pass identical
 * arguments to settingsPage.
 */
/**
 * One settings sheet with an index, then focused detail pages.
 * Compact width navigates by replacing the list with detail and showing a back affordance. Regular
 * width keeps the index visible and renders selection/detail in a split pane. Home is the one
 * special case: selecting it opens the separate home settings instead of a detail page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    account: OwnerAccount,
    openHomeSettings: () -> Unit,
    dismiss: () -> Unit,
    initialPage: String? = null,
) {
    // Saved with rememberSaveable so the selection survives configuration changes; a null id
    // leaves no page selected, which the title and compact back button below treat as the index.
    val pageId = rememberSaveable(initialPage) { mutableStateOf(initialPage) }
    // Kept as a raw id and only honoured while the calendar page is current, so a leftover id from
    // another page resolves to no pane rather than a stray calendar view.
    val rawCalendarPaneId = rememberSaveable(initialPage) { mutableStateOf<String?>(null) }
    val page = SettingsPages.page(pageId.value)
    val calendarPane = CalendarPane.of(rawCalendarPaneId.value).takeIf { page == SettingsPages.Page.CALENDAR }
    // Called only while the calendar page is shown; every other page receives a null store.
    val calendarStore =
        if (page == SettingsPages.Page.CALENDAR) rememberSettingsCalendarStore(account) else null
    val regularWidth = isRegularWidth()
    // Keyed on regularWidth so it reruns when the width class changes. On regular width with
    // nothing selected it picks firstPage, keeping the detail pane from being empty; switching
    // back to compact keeps that selection.
    LaunchedEffect(regularWidth) {
        if (regularWidth && pageId.value == null) pageId.value = firstPage().id
    }
    val colors = Starlings.colors
    // HOME never becomes a stored page id. Any other selection resets the calendar pane, so moving
    // to a page always starts at its top level.
    val navigate = { next: SettingsPages.Page ->
        if (next == SettingsPages.Page.HOME) openHomeSettings()
        else {
            pageId.value = next.id
            rawCalendarPaneId.value = null
        }
    }
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.canvas,
    ) {
        // Inside the sheet, whose window takes the Back key. Intercepts system back only when there
        // is a calendar pane to leave or, on compact width, a detail page to close. Otherwise back
        // is left to the sheet itself.
        BackHandler(calendarPane != null || (page != null && !regularWidth)) {
            back(calendarPane, regularWidth, rawCalendarPaneId, pageId)
        }
        // Title precedence is pane, then page, then the generic settings title. For example, the
        // calendar page with a pane open shows calendarPaneTitle for that pane.
        val title = calendarPane?.let { calendarPaneTitle(it) } ?: page?.let { stringResource(it.title()) }
            ?: stringResource(R.string.settings_title)
        if (regularWidth) {
            Row(Modifier.navigationBarsPadding()) {
                // The index column has a fixed width; the detail column takes all remaining space
                // through weight.
                Column(Modifier.width(SIDEBAR_WIDTH)) {
                    Text(
                        stringResource(R.string.settings_title),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        style = StarlingsType.headline,
                        color = colors.primary,
                    )
                    Column(
                        Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp)
                            .padding(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) { Index(page, navigate) }
                }
                VerticalDivider(color = colors.border)
                Column(Modifier.weight(1f)) {
                    Box {
                        // Unlike the compact header, this back button appears only for a calendar
                        // pane, because the index stays visible beside the detail.
                        SheetHeader(title, stringResource(R.string.settings_done), dismiss)
                        // In regular width the back button sits inside the detail column.
                        if (calendarPane != null) BackButton(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(start = 8.dp),
                            action = { back(calendarPane, regularWidth, rawCalendarPaneId, pageId) },
                        )
                    }
                    Column(
                        Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // Receives the raw pane state holder as well as the resolved pane, so the
                        // page can open a pane itself.
                        settingsPage(
                            page, navigate, account, calendarStore, calendarPane, rawCalendarPaneId,
                        )
                    }
                }
            }
        } else {
            Column(Modifier.navigationBarsPadding()) {
                Box {
                    SheetHeader(title, stringResource(R.string.settings_done), dismiss)
                    // On compact width any open page, with or without a pane, gets a back button,
                    // since the index is replaced rather than kept beside it.
                    if (page != null) BackButton(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 8.dp),
                        action = { back(calendarPane, regularWidth, rawCalendarPaneId, pageId) },
                    )
                }
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    settingsPage(page, navigate, account, calendarStore, calendarPane, rawCalendarPaneId)
                }
            }
        }
    }
}


/*
 * Helpers for a settings sheet: they route back navigation, pick the body for the selected page,
 * and map pages and groups to their string resources and icons. Two caller-owned MutableStates
 * carry the navigation: pageState holds the selected page key, and paneIdState holds the open
 * calendar pane id. settingsPageContent writes paneIdState when a calendar pane is opened or
 * closed. back reads the same state and clears it before pageState. BackButton is the on-screen
 * control a caller can wire to that back step.
 */
/** Closes an open calendar pane first; otherwise clears the selected page unless it is kept. */
internal fun back(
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
private fun settingsPage(page: SettingsPages.Page?,
    onPage: (SettingsPages.Page) -> Unit,
    account: OwnerAccount,
    store: CalendarStore?,
    openPane: CalendarPane?,
    paneIdState: MutableState<String?>,
) {
    // A null page shows the index. Picking an entry there reports it through onPage; storing it as
    // the selection is left to the caller.
    when (page) {
        null -> Index(onOpen = onPage)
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
private fun SettingsPages.Page.title(): Int = when (this) {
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
private fun SettingsPages.Page.icon(): ImageVector = when (this) {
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

/*
 * Draws the settings index as grouped lists of tappable rows, one row per page, and adds a small
 * footnote helper. `Index` takes the open page and an `onOpen` callback; a normal tap and an
 * accessibility click both lead to that same callback. Each row highlights itself when it matches
 * `current`, and the workspaces section follows after all groups.
 */
/**
 * Rows come from `SettingsPages.groups(languageAvailable)`, one `ListSection` per group, and each
 * row passes its own page to `onOpen`; when `current` is null no row is highlighted or marked
 * selected.
 */
@Composable
private fun Index(current: SettingsPages.Page? = null, onOpen: (SettingsPages.Page) -> Unit) {
    val colors = Starlings.colors
    SettingsPages.groups(languageAvailable).forEach { (group, pages) ->
        ListSection(title = stringResource(groupTitle(group))) {
            pages.forEachIndexed { index, page ->
                val name = stringResource(page.title())
                // The spoken hint is `R.string.settings_opens` formatted with the page name, and
                // it is reused as the label of the accessibility click action.
                val action = stringResource(R.string.settings_opens, name)
                // True only for the row equal to `current`; a null `current` leaves every row
                // false.
                val selected = page == current
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (selected) Modifier.background(colors.selected) else Modifier)
                        .clickable(role = Role.Button) { onOpen(page) }
                        // Announce the row as one button; selection state only when a page is open
                        .clearAndSetSemantics {
                            // `clearAndSetSemantics` drops the child text and icons from
                            // accessibility, so this description must carry the page name itself.
                            contentDescription = "$name. $action"
                            role = Role.Button
                            if (current != null) this.selected = selected
                            // Returns true to report the action as handled, calling the same
                            // `onOpen(page)` as the visual click so both paths behave alike.
                            onClick(action = {
                                onOpen(page)
                                true
                            })
                        }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icons have null descriptions because the row's merged description
                    // already names the page.
                    Icon(
                        imageVector = page.icon(),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.accent,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Weight 1 makes the name take the free width, pushing the chevron to the
                    // row's end.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        style = StarlingsType.body,
                        color = colors.primary,
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.secondary,
                    )
                }
                // Dividers go only between rows, so a group of three pages gets two and a single
                // page gets none.
                if (index < pages.lastIndex) WorkDivider()
            }
        }
    }
    // Placed after every group, outside any `ListSection`.
    WorkspacesSection()
}

/**
 * Secondary-coloured footnote text whose 16dp side padding matches the rows' inset.
 */
@Composable
private fun Footer(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        style = StarlingsType.footnote,
        color = Starlings.colors.secondary,
    )
}

/*
 * Renders one selectable row for a settings sheet and picks user-facing text for a failure.
 * ChoiceRow draws a full-width clickable row and collapses its children into a single radio-button
 * accessibility node. The Throwable extension returns a StarlingsApiError's sentence, or the given
 * fallback for any other throwable.
 */
// A single selectable row: its label, a check mark when chosen, and an optional divider below it.
@Composable
internal fun ChoiceRow(
    text: String,
    chosen: Boolean,
    enabled: Boolean = true,
    divider: Boolean,
    choose: () -> Unit,
) {
    val colors = Starlings.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = choose)
            .clearAndSetSemantics {
                contentDescription = text
                role = Role.RadioButton
                selected = chosen
                // The accessibility click is exposed only when enabled, matching
                // clickable(enabled); returning true reports the action as handled.
                if (enabled) {
                    onClick { choose(); true }
                }
            }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (enabled) colors.primary else colors.secondary,
            style = StarlingsType.body
        )
        if (chosen) {
            // The null description is fine because the selected state above already conveys the
            // choice.
            Icon(
                Icons.Filled.Check,
                null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent
            )
        }
    }
    // The divider sits after the Row, outside its clickable and padded area.
    if (divider) WorkDivider()
}

private fun Throwable.operation(fallback: String): String =
    (this as? StarlingsApiError)?.sentence ?: fallback

/*
 * Builds the account settings page as a vertical run of sections: name and email rows when the
 * session yields credentials, then the profile picture, core, keep, connected agents and devices
 * sections, and last the sign-out actions with a footer.
 */
@Composable
private fun AccountPage(account: OwnerAccount) {
    // The credentials are read once per account through remember, so recomposition calls
    // credentials() again only when the account changes.
    val credentials = remember(account) { account.session.credentials() }
    // When the result is null, only the name and email section is left out; the rest of the page
    // still renders.
    if (credentials != null) {
        ListSection(title = stringResource(R.string.settings_account)) {
            WorkLabeledRow(label = stringResource(R.string.settings_name), value = credentials.name)
            WorkDivider()
            WorkLabeledRow(
                label = stringResource(R.string.settings_email),
                value = credentials.email,
            )
        }
    }
    ProfilePictureSection(account)
    CoreSettingsSection()
    KeepSettingsSections()
    ConnectedAgentsSection(account)
    DevicesSection(account)
    Column {
        ListSection(title = null) {
            WorkActionRow(
                label = stringResource(R.string.settings_sign_out),
                onClick = account::signOut,
                destructive = true,
            )
            // Offer signing out of all workspaces at once when more than one holds a session.
            val app = LocalContext.current.applicationContext as StarlingsApp
            // Keyed only on app, so the count is computed once and does not update if sessions
            // change while the page stays shown. With two workspaces holding sessions the count is
            // 2, so the extra row appears.
            val signedIn = remember(app) {
                app.workspaces.known.value.count(app::hasSession)
            }
            if (signedIn > 1) {
                WorkDivider()
                WorkActionRow(
                    label = stringResource(R.string.workspaces_sign_out_all),
                    onClick = app::signOutOfAllWorkspaces,
                    destructive = true,
                )
            }
        }
        // The workspace name fills the footer string's format argument.
        Footer(stringResource(R.string.settings_sign_out_footer, AppEnvironment.WORKSPACE_NAME))
    }
}

/*
 * Shows the owner's signed-in devices in settings and lets each be signed out. The list loads once
 * per account and lives in composition state alongside an error message. signOut gets setters for
 * both, so a row's action can clear the error, replace the list with the revoke response, or
 * report a failure. A null list means nothing has loaded yet.
 */
@Composable
private fun DevicesSection(account: OwnerAccount) {
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<OwnerDeviceSummary>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on account, so the load runs again when the account changes.
    LaunchedEffect(account) {
        try {
            devices = account.client.call(SettingsRoutes.devices).devices
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.operation(SettingsRoutes.devices.operation)
        }
    }
    Column {
        ListSection(stringResource(R.string.settings_devices)) {
            // A null list shows neither the note nor rows; only a loaded empty list shows the
            // note.
            devices?.takeIf { it.isEmpty() }?.let { WorkNote(stringResource(R.string.settings_devices_none)) }
            devices?.forEachIndexed { index, device ->
                ListRow(hasDivider = index < devices.orEmpty().lastIndex) {
                    deviceRow(device, account, scope, { error = it }, { devices = it })
                }
            }
            error?.let { WorkErrorNotice(it) }
        }
        Footer(stringResource(R.string.settings_devices_footer))
    }
}

// One device's row, signing out through signOut with the section's setters.
@Composable
private fun deviceRow(
    device: OwnerDeviceSummary,
    account: OwnerAccount,
    scope: CoroutineScope,
    setError: (String?) -> Unit,
    setDevices: (List<OwnerDeviceSummary>) -> Unit,
) {
    DeviceRow(summary = device) { signOut(account, scope, setError, setDevices, device) }
}

// The current device signs out locally; any other device is revoked on the server.
private fun signOut(
    account: OwnerAccount,
    scope: CoroutineScope,
    setError: (String?) -> Unit,
    setDevices: (List<OwnerDeviceSummary>) -> Unit,
    device: OwnerDeviceSummary,
) {
    // Clears any earlier failure before the new attempt.
    setError(null)
    if (device.current) {
        account.signOut()
        return
    }
    scope.launch {
        try {
            // The response's list replaces the whole state, so the revoked device drops out
            // without another fetch.
            setDevices(account.client.call(SettingsRoutes.revokeDevice(device.deviceId)).devices)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            setError(cause.operation(SettingsRoutes.revokeDevice(device.deviceId).operation))
        }
    }
}

/*
 * Renders one row of the owner's device list. devicesSectionListRowContent builds a remembered
 * sign-out callback from the account, coroutine scope and the shared error and devices state, then
 * passes it with the summary to DeviceRow. DeviceRow asks DeviceRows for a kind, optional label
 * and renewal time, and lays these out beside a clickable sign-out label.
 */
// Content of one device's list row in the devices section.
@Composable
private fun ColumnScope.devicesSectionListRowContent(
    summary: OwnerDeviceSummary,
    scope: CoroutineScope,
    account: OwnerAccount,
    error: MutableState<String?>,
    devices: MutableState<List<OwnerDeviceSummary>?>,
) {
    // Only account, scope and summary are keys, so the lambda is rebuilt when one of them changes
    // and otherwise keeps the error and devices holders it captured when last built.
    val signOut = remember(account, scope, summary) {
        { signOut(account, scope, { error.value = it }, { devices.value = it }, summary) }
    }
    DeviceRow(summary = summary, onSignOut = signOut)
}

@Composable
private fun DeviceRow(summary: OwnerDeviceSummary, onSignOut: () -> Unit) {
    val colors = Starlings.colors
    val kind = DeviceRows.kind(summary)
    // A label from DeviceRows takes priority, and the per-kind string is only the fallback when it
    // is null; the iPhone fallback uses a title string separate from the iOS platform name below.
    val title = DeviceRows.label(summary) ?: when (kind) {
        DeviceRows.Kind.ANDROID -> stringResource(R.string.settings_kind_android)
        DeviceRows.Kind.MAC -> stringResource(R.string.settings_kind_mac)
        DeviceRows.Kind.IPHONE -> stringResource(R.string.settings_title_iphone)
    }
    // The platform name always follows the kind, so a labelled Mac row still reads its Mac
    // platform string in the detail line.
    val platform = stringResource(
        when (kind) {
            DeviceRows.Kind.ANDROID -> R.string.settings_kind_android
            DeviceRows.Kind.MAC -> R.string.settings_kind_mac
            DeviceRows.Kind.IPHONE -> R.string.settings_kind_ios
        },
    )
    // The same now is used for renewedMs and as the reference time, so both agree;
    // MINUTE_IN_MILLIS keeps the span at minute resolution or coarser.
    val now = System.currentTimeMillis()
    val renewed = DateUtils.getRelativeTimeSpanString(
        DeviceRows.renewedMs(summary, now),
        now,
        DateUtils.MINUTE_IN_MILLIS,
    ).toString()
    var detail = stringResource(R.string.settings_device_renewed, platform, renewed)
    // For the current device the renewed line becomes the argument of a second format string.
    if (summary.current) detail = stringResource(R.string.settings_this_device, detail)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column all leftover width, so the sign-out label keeps its
        // natural size at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = title, style = StarlingsType.body, color = colors.primary)
            Text(text = detail, style = StarlingsType.footnote, color = colors.secondary)
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = stringResource(R.string.settings_sign_out),
            style = StarlingsType.body,
            color = colors.danger,
            modifier = Modifier
                .clickable(role = Role.Button, onClick = onSignOut)
                .padding(vertical = 6.dp),
        )
    }
}

/*
 * Shows a settings section with one switch that controls whether the owner's room refuses
 * recorders. A launched effect fetches the owner's room, then the lobby for that room's slug, and
 * stores the slug and the current flag in remembered state. The switch reads that state and sends
 * changes through a save call. The load effect, the switch handler and the retry notice share the
 * loading, saving and error state, so the switch is disabled while either request runs.
 */
// Loads the owner's room and its lobby snapshot, then shows the recorders section with its
// retry notice and footer.
@Composable
private fun RoomPage(account: OwnerAccount) {
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    var slug by remember { mutableStateOf<String?>(null) }
    // Stays null until a load succeeds, which keeps the switch disabled. A failed first load
    // leaves it null.
    var refuseRecorders by remember { mutableStateOf<Boolean?>(null) }
    var loading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry action to restart the load effect.
    var generation by remember { mutableStateOf(0) }
    // Keyed on account and generation, so a new account or a retry cancels any running load and
    // starts it again.
    LaunchedEffect(account, generation) {
        loading = true
        error = null
        try {
            val room = account.client.call(SettingsRoutes.ownerRoom)
            // This call needs the slug from the first response, so the two calls run in order.
            // Slug and flag are assigned only after both succeed.
            val lobby = account.client.call(HostRoutes.lobby(room.room.slug))
            slug = room.room.slug
            // A missing roomSettings counts as false, because null == true is false, so the switch
            // shows off.
            refuseRecorders = lobby.roomSettings?.refuseRecorders == true
        } catch (cancelled: CancellationException) {
            // Rethrown so that a restart or leaving composition is not reported as an error. The
            // finally block still clears loading.
            throw cancelled
        } catch (exception: Exception) {
            error = exception.operation(SettingsRoutes.ownerRoom.operation)
        } finally {
            loading = false
        }
    }
    Column {
        ListSection(stringResource(R.string.settings_recording_notetakers)) {
            ListRow {
                Text(stringResource(R.string.settings_refuse_recorders))
                // The update is optimistic: the new value shows at once and is restored to the
                // previous one if the save fails or is cancelled.
                Switch(
                    checked = refuseRecorders == true,
                    enabled = refuseRecorders != null && !saving && !loading,
                    onCheckedChange = { checked ->
                        val activeSlug = slug ?: return@Switch
                        val previous = refuseRecorders
                        refuseRecorders = checked
                        saving = true
                        error = null
                        scope.launch {
                            try {
                                account.client.call(SettingsExtraRoutes.updateRoomSettings(activeSlug, checked))
                            } catch (cancelled: CancellationException) {
                                refuseRecorders = previous
                                // The rethrow keeps the coroutine cancelled after the switch is
                                // restored.
                                throw cancelled
                            } catch (exception: Exception) {
                                refuseRecorders = previous
                                error = exception.operation(SettingsExtraRoutes.updateRoomSettings(activeSlug, checked).operation)
                            } finally {
                                saving = false
                            }
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = colors.accent,
                        uncheckedTrackColor = colors.field,
                        uncheckedBorderColor = colors.border,
                    ),
                )
            }
            // Load and save share one error slot, so retry always reruns the load, even after a
            // failed save. Taps are ignored while a request is running.
            error?.let { message ->
                WorkErrorNotice(
                    message = message,
                    actionLabel = stringResource(R.string.settings_try_again),
                    onAction = { if (!loading && !saving) generation += 1 },
                )
            }
        }
        // The footer is shown in every state, including loading and error.
        Footer(stringResource(R.string.settings_recorders_footer))
    }
}

/*
 * Drives the single-toggle room page. Small helpers read and write caller-owned MutableState
 * holders, and roomPageSave and the composable row share those same holders. A toggle tap calls
 * roomPageSave, which writes the refuse, saving and error holders from a launched coroutine, and
 * the row recomposes from those writes. The row shows the toggle once a value is known, a loading
 * note while the first load runs, and the room id whenever one exists.
 */
// --- the "This room" page ----------------------------------------------------
//
// `room-settings` holds one field, `refuseRecorders`, so the page is a single
// labelled row.

private fun roomPageRoom(state: MutableState<String?>) = state.value
private fun roomPageRefuse(state: MutableState<Boolean?>) = state.value
private fun roomPageLoading(state: MutableState<Boolean>) = state.value
private fun setRoomPageLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun roomPageSaving(state: MutableState<Boolean>) = state.value
private fun setRoomPageSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun roomPageError(state: MutableState<String?>) = state.value
private fun roomPageCount(state: MutableState<Int>) = state.value
private fun setRoomPageCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Flip the room's `refuse-recorders`. Optimistic, flip-and-rollback: the new value
 * shows at once and is rolled back if the write fails. Reports the server's
 * acknowledged value. A failed write surfaces in this page, scoped to the operation.
 */
internal fun roomPageSave(
    scope: CoroutineScope,
    room: MutableState<String?>,
    refuse: MutableState<Boolean?>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    account: OwnerAccount,
    nextValue: Boolean,
) {
    // Without a room id or a loaded current value there is nothing to send and nothing to roll
    // back to, so the call does nothing.
    val roomId = roomPageRoom(room) ?: return
    val previous = roomPageRefuse(refuse) ?: return
    // A tap while a write is in flight is ignored, so writes never overlap and previous is always
    // the last settled value.
    if (roomPageSaving(saving)) return
    roomPageSetFlag(refuse, nextValue) // optimistic
    setRoomPageSaving(saving, true)
    roomPageSetText(error, null)
    scope.launch {
        try {
            val acknowledged = account.client.call(
                SettingsExtraRoutes.updateRoomSettings(roomId, nextValue),
            )
            roomPageSetFlag(refuse, acknowledged.refuseRecorders) // the SERVER's word
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            roomPageSetFlag(refuse, previous) // rollback; the error names what failed
            roomPageSetText(error, failure.operation(SettingsExtraRoutes.updateRoomSettings(roomId, nextValue).operation))
        } finally {
            // This runs after success, failure and cancellation alike, so the toggle is always
            // re-enabled.
            setRoomPageSaving(saving, false)
        }
    }
}

// Content of the this-room list row: the toggle (or a loading note) and the room id.
@Composable
private fun ColumnScope.roomPageRowContent(
    scope: CoroutineScope,
    account: OwnerAccount,
    palette: StarlingsPalette,
    refuse: MutableState<Boolean?>,
    room: MutableState<String?>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    val refuseValue = roomPageRefuse(refuse)
    if (refuseValue != null) {
            // The remembered lambda keeps the same callback across recompositions until scope or
            // account change.
            val onToggle = remember(scope, account) {
                { next: Boolean -> roomPageSave(scope, room, refuse, saving, error, account, next) }
            }
            StarlingsToggle(
                label = stringResource(R.string.settings_refuse_recorders),
                checked = refuseValue,
                onCheckedChange = onToggle,
                enabled = !roomPageLoading(loading) && !roomPageSaving(saving),
            )
    } else if (roomPageLoading(loading)) {
            Text(
                text = stringResource(R.string.settings_loading_room),
                color = palette.secondary,
                style = StarlingsType.body,
            )
    }
    // The room id footnote depends only on the room holder, so it shows even before the toggle
    // value loads.
    roomPageRoom(room)?.let { id ->
            Text(
            text = stringResource(R.string.settings_your_room, id),
            color = palette.secondary,
            style = StarlingsType.footnote,
            )
        }
}

/*
 * Builds the meeting-notification settings page: a master switch, a list of warning lead times, a
 * list of countdown lead times, then the channels section. Each setting is read once from
 * MeetingWarnings into remembered Compose state. Every click writes the new value through
 * MeetingWarnings before updating that state, so the shown selection follows the stored one.
 * Changes that touch the countdown then call MeetingCountdown.synchronize, and both choice lists
 * are disabled while warnings are off.
 */
@Composable
private fun NotificationsPage() {
    val context = LocalContext.current
    // The click lambdas below use the application context as their remember key, and it stays the
    // same between recompositions, so the same lambdas are reused.
    val applicationContext = context.applicationContext

    // With no keys, these values are read only on first composition, so a change made elsewhere
    // shows only after the page enters composition again.
    var enabled by remember { mutableStateOf(MeetingWarnings.enabled(applicationContext)) }
    var leadMinutes by remember { mutableStateOf(MeetingWarnings.leadMinutes(applicationContext)) }
    var countdownLeadMinutes by remember {
        mutableStateOf(MeetingWarnings.countdownLeadMinutes(applicationContext))
    }

    ListSection(title = stringResource(R.string.settings_page_notifications)) {
        ListRow {
            StarlingsToggle(
                label = stringResource(R.string.settings_meeting_warning),
                checked = enabled,
                onCheckedChange = remember(applicationContext) {
                    { toEnabled: Boolean ->
                        MeetingWarnings.setEnabled(applicationContext, toEnabled)
                        // The new value is stored first so that cancelAll and synchronize act on
                        // it; switching on skips cancelAll and only synchronizes the countdown.
                        if (!toEnabled) MeetingWarnings.cancelAll(applicationContext)
                        MeetingCountdown.synchronize(applicationContext)
                        enabled = toEnabled
                    }
                },
            )
        }
    }

    ListSection(title = stringResource(R.string.settings_warn)) {
        // Every row but the last gets a divider, so with three choices only indices 0 and 1 get
        // one.
        MeetingAlertPlan.leadChoices.forEachIndexed { index, minutes ->
            ChoiceRow(
                text = leadLabel(applicationContext, minutes),
                chosen = minutes == leadMinutes,
                enabled = enabled,
                divider = index < MeetingAlertPlan.leadChoices.lastIndex,
                choose = remember(applicationContext, minutes) {
                    {
                        // Unlike a countdown choice, changing the warning lead time does not call
                        // synchronize.
                        MeetingWarnings.setLeadMinutes(applicationContext, minutes)
                        leadMinutes = minutes
                    }
                },
            )
        }
    }

    ListSection(title = stringResource(R.string.settings_countdown)) {
        MeetingCountdownRules.leadChoices.forEachIndexed { index, minutes ->
            ChoiceRow(
                text = leadLabel(applicationContext, minutes),
                chosen = minutes == countdownLeadMinutes,
                enabled = enabled,
                divider = index < MeetingCountdownRules.leadChoices.lastIndex,
                choose = remember(applicationContext, minutes) {
                    {
                        MeetingWarnings.setCountdownLeadMinutes(applicationContext, minutes)
                        MeetingCountdown.synchronize(applicationContext)
                        countdownLeadMinutes = minutes
                    }
                },
            )
        }
    }

    ChannelsSection()
}

// Lead times under an hour are shown in minutes, longer ones in whole hours.
private fun leadLabel(context: Context, minutes: Int): String =
    if (minutes < 60) {
        context.getString(R.string.settings_minutes_before, minutes)
    } else {
        // Integer division drops the remainder, so 90 minutes is labelled as 1 hour and 150
        // minutes as 2.
        context.getString(R.string.settings_hours_before, minutes / 60)
    }

/**
 * Lists fixed build details and links that depend on the active workspace.
 */
@Composable
private fun AboutPage() {
    val context = LocalContext.current
    ListSection(stringResource(R.string.settings_page_about)) {
        // Version and build are fixed text, not read from the package at runtime.
        WorkLabeledRow(stringResource(R.string.settings_version), BuildConfig.VERSION_NAME)
        WorkDivider()
        WorkLabeledRow(stringResource(R.string.settings_build), "${BuildConfig.VERSION_CODE} (${BuildConfig.GIT_COMMIT})")
        WorkDivider()
        WorkLabeledRow(
            stringResource(R.string.settings_server),
            AppEnvironment.name(Workspaces.active.apiOrigin),
        )
        WorkDivider()
        WorkActionRow(
            stringResource(R.string.settings_help),
            { open(context, "${Workspaces.active.publicOrigin}/help") },
            showChevron = true,
        )
        WorkDivider()
        WorkActionRow(stringResource(R.string.settings_support), { Support.open() }, showChevron = true)
        WorkDivider()
        WorkActionRow(
            stringResource(R.string.settings_privacy),
            { open(context, "${Workspaces.active.publicOrigin}/privacy") },
            showChevron = true,
        )
    }
}

// Opens the URL in an outside app; a failure to start the activity is ignored.
private fun open(
    context: Context,
    url: String,
) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK is set because Android requires it when an activity is started
        // from a context that is not itself an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Each setter writes one value into a state holder. This makes Compose recompose whatever reads
 * that state.
 */
private fun settingsButtonSetText(state: MutableState<String>, value: String) { state.value = value }

private fun settingsSheetSetFirst(state: MutableState<String?>, value: String?) { state.value = value }

private fun settingsSheetSetSecond(state: MutableState<String?>, value: String?) { state.value = value }

private fun devicesSectionSetDevices(state: MutableState<List<OwnerDeviceSummary>?>, value: List<OwnerDeviceSummary>?) { state.value = value }

private fun devicesSectionSetError(state: MutableState<String?>, value: String?) { state.value = value }

private fun roomPageSetName(state: MutableState<String>, value: String) { state.value = value }

private fun roomPageSetFlag(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

private fun roomPageSetText(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * choose uses this both to clear the message with null and to set the failure text.
 */
private fun languageSectionSetError(state: MutableState<String?>, value: String?) { state.value = value }

/*
 * Builds two settings pages in Compose: a Calls page, and an Appearance page that shows the
 * language section only on Android 13 (Tiramisu) and later. The language section starts from the
 * device's application locales and sends a new choice to the server through the account's client.
 * Only after the server answers does it update the selection and the application locales. A saving
 * flag allows one request at a time and disables every row while it runs, and a failure leaves the
 * selection as it was and shows a message in a footer.
 */
/**
 * The Calls page, with a footer explaining that calls are never recorded.
 */
@Composable
private fun CallsPage() {
    Column {
        ListSection(stringResource(R.string.settings_page_calls), content = SettingsSlots.callsRows)

        Footer(stringResource(R.string.settings_never_records))
    }
}

/**
 * The Appearance page.
 */
@Composable
private fun AppearancePage(account: OwnerAccount) {
    AppearanceSection()

    // This check matches LanguageSection's RequiresApi, because LocaleManager only exists from API
    // 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        LanguageSection(account)
    }

    AppIconSection()
}

/**
 * Interface language, kept by the server and applied to the device's
 * application locales.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
@Composable
private fun LanguageSection(account: OwnerAccount) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on the context, so the system service is looked up again only when the context
    // changes.
    val localeManager = remember(context) {
        context.getSystemService(LocaleManager::class.java)!!
    }

    // Read from the device's application locales.
    var chosen by remember {
        val tag = localeManager.applicationLocales.toLanguageTags()
        mutableStateOf(LanguageChoice.fromTags(tag))
    }

    // The chosen row is not ringed until the server has kept it: otherwise a
    // refused request leaves rows claiming to be selected.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun choose(next: InterfaceLanguage?) {
        // Taps are ignored while a request is pending and on the row already chosen, so at most
        // one request is ever in flight.
        if (saving || next == chosen) return

        saving = true
        error = null

        scope.launch {
            try {
                val confirmed = account.client.call(SettingsRoutes.setLanguage(next))
                // This uses the server's confirmed value rather than next, so the ring shows what
                // was actually kept.
                chosen = confirmed.language

                // Only now, once the server has kept it
                val tag = LanguageChoice.tag(confirmed.language)
                // An empty tag means following the device, so the app override is cleared with an
                // empty list instead of setting a locale.
                localeManager.applicationLocales = if (tag.isEmpty()) {
                    LocaleList.getEmptyLocaleList()
                } else {
                    LocaleList.forLanguageTags(tag)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine, for example when this composable
                // leaves composition, is not shown as an error.
                throw e
            } catch (e: Exception) {
                error = e.operation(SettingsRoutes.setLanguage(next).operation)
            } finally {
                // This runs after success, failure or cancellation, so the rows are always enabled
                // again.
                saving = false
            }
        }
    }

    ListSection(stringResource(R.string.settings_language)) {
        ChoiceRow(
            text = stringResource(R.string.settings_follow_device),
            chosen = chosen == null,
            enabled = !saving,
            divider = true,
            choose = { choose(null) },
        )

        // The follow-device row above stands for null, and each shipped language is ringed when
        // its tag equals chosen.
        for (language in LanguageChoice.shipped) {
            ChoiceRow(
                text = language.localizedName,
                chosen = chosen == language.tag,
                enabled = !saving,
                divider = language != LanguageChoice.shipped.last(),
                choose = { choose(language.tag) },
            )
        }

        error?.let {
            Footer(it)
        }
    }
}
