/*
 * Builds the Calendar screen as a column holding a top bar, status banners and a period view
 * chosen by the store's layout, plus one full-screen dialog that shows whichever sheet the single
 * nullable sheet state holds. A CalendarStore, remembered per account, carries the data and view
 * state. The screen reads its layout, days, anchor, zone and error fields, and calls it to reload,
 * step and choose layouts. Every opener and closer writes that one sheet state, so at most one
 * sheet is open, and setting it to null dismisses the dialog. Store errors appear inside the
 * dialog while a sheet is open and over the main view otherwise.
 */
package work.starlings.android.workspace

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ViewDay
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import kotlinx.coroutines.launch

import work.starlings.android.CalGroup
import work.starlings.android.CalendarDates
import work.starlings.android.CalendarLayout
import work.starlings.android.CalendarPacking
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.calendar.CalendarChrome
import work.starlings.android.workspace.calendar.CalendarEditor
import work.starlings.android.workspace.calendar.CalendarEventDetail
import work.starlings.android.workspace.calendar.CalendarLayerDetail
import work.starlings.android.workspace.calendar.CalendarLayerItem
import work.starlings.android.workspace.calendar.CalendarAgendaList
import work.starlings.android.workspace.calendar.CalendarMonthGrid
import work.starlings.android.workspace.calendar.CalendarPager
import work.starlings.android.workspace.calendar.CalendarQuickAddView
import work.starlings.android.workspace.calendar.CalendarRoute
import work.starlings.android.workspace.calendar.CalendarScheduleComposer
import work.starlings.android.workspace.calendar.CalendarSourcesSheet
import work.starlings.android.workspace.calendar.CalendarStore
import work.starlings.android.workspace.calendar.CalendarTimeGrid
import work.starlings.android.workspace.calendar.rememberDeviceCalendarAccess

/**
 * The Calendar app: paged period views (Day, 2 Days, 3 Days, Month, List) with sheets for
 * event detail, layers, editing, sources, quick add and scheduling.
 */
@Composable
fun CalendarScreen(account: OwnerAccount, onJoinRoom: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on account, so switching accounts builds a fresh store. It is given the
    // application-wide context rather than the one tied to this composition.
    val store = remember(account) { CalendarStore(context.applicationContext, account, scope) }
    val colors = Starlings.colors
    // Holds the one open sheet, or null when none. Each button and callback below replaces the
    // value, which swaps out any sheet already showing instead of stacking a second one.
    val sheet = remember { mutableStateOf<CalendarSheet?>(null) }
    val navigator = LocalWorkspaceNavigator.current
    // Keyed on the store, so this runs once per store instance: on first composition and again
    // whenever a new account produces a new store. This first load calls reload() with no
    // argument, unlike the retry banner further down.
    LaunchedEffect(store) { store.reload() }
    rememberDeviceCalendarAccess(store)
    // A calendar route handed to this surface by the workspace navigator.
    rememberWorkspaceRoute(MemberSurface.CALENDAR) { path ->
        val route = CalendarRoute.parse(path) ?: return@rememberWorkspaceRoute
        // Parsing yields null for paths it does not accept, and those routes are dropped.
        // Otherwise revealCalendarSheet is launched in the remembered scope and receives the sheet
        // state, so it can open a sheet itself.
        scope.launch { revealCalendarSheet(store, route, sheet) }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(colors.canvas),
    ) {
        // Each bar callback only writes the sheet state. The new-event case computes its seed
        // times up front through newEventSheet.
        CalendarBar(
            store = store,
            onNewEvent = { sheet.value = newEventSheet(store) },
            onQuickAdd = { sheet.value = CalendarSheet.QuickAdd },
            onSchedule = { sheet.value = CalendarSheet.Schedule },
            onSources = { sheet.value = CalendarSheet.Sources },
        )
        // Shown only while the store reports a load in progress. It sits between the bar and the
        // banners, so it pushes them down rather than overlaying them.
        if (store.isLoading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = colors.accent,
                trackColor = colors.panel,
            )
        }
        // Compared with false, so a null value shows no banner. Only a definite false shows the
        // row, and tapping anywhere on it opens the Sources sheet.
        if (store.googleConnected == false) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { sheet.value = CalendarSheet.Sources }
                    .background(colors.panel)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both icons pass a null description because the caption text carries the meaning
                // for accessibility.
                Icon(Icons.Filled.ErrorOutline, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.secondary)
                Text(
                    text = stringResource(R.string.cal_google_not_connected),
                    modifier = Modifier.weight(1f),
                    color = colors.secondary,
                    style = StarlingsType.caption,
                )
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.secondary)
            }
        }
        // Shown only while loadFailure is non-null. The retry calls reload(true), unlike the
        // argument-free call used for the first load.
        store.loadFailure?.let { RefreshBanner(message = it, onRetry = { store.reload(true) }) }

        // Read here in composition because stringResource is composable and cannot be called
        // inside the non-composable semantics block below.
        val previousLabel = stringResource(R.string.cal_previous)
        val nextLabel = stringResource(R.string.cal_next)
        // The custom actions let accessibility users move a period back or forward without
        // swiping. Each lambda returns true to report the action as handled.
        Box(
            modifier = Modifier.fillMaxSize().semantics {
                customActions = listOf(
                    CustomAccessibilityAction(previousLabel) { store.step(-1); true },
                    CustomAccessibilityAction(nextLabel) { store.step(1); true },
                )
            },
        ) {
            // Shared by every layout branch below, so detail and layer taps open the same sheets
            // whichever view is showing.
            val openDetail: (CalGroup) -> Unit = { sheet.value = CalendarSheet.Detail(it) }
            val openLayer: (CalendarLayerItem) -> Unit = { sheet.value = CalendarSheet.Layer(it) }
            when (store.layout) {
                CalendarLayout.DAY, CalendarLayout.TWO_DAY, CalendarLayout.THREE_DAY -> {
                    // With no writable calendar, onCreate is null and the time grid gets no create
                    // handler. Otherwise a start time in epoch ms gets an end durationMinutes
                    // later. For example, durationMinutes of 30 adds 1,800,000 ms.
                    val onCreate: ((Long) -> Unit)? = if (store.writableCalendars.isEmpty()) {
                        null
                    } else {
                        { startMs -> sheet.value = CalendarSheet.Create(startMs, startMs + store.display.durationMinutes * 60_000L) }
                    }
                    // The Day, 2 Days and 3 Days layouts all go to the time grid directly, without
                    // the CalendarPager wrapper used by Month and List.
                    CalendarTimeGrid(store, openDetail, openLayer, onCreate)
                }
                CalendarLayout.MONTH -> {
                    // The pager is given store.step for page changes. Each page receives an
                    // offset, and both days(offset) and anchor(offset) are resolved from it, so
                    // neighbouring pages can render their own periods.
                    CalendarPager({ store.step(it) }) { offset ->
                        CalendarMonthGrid(store, store.days(offset), openDetail, openLayer, store.anchor(offset))
                    }
                }
                CalendarLayout.AGENDA -> {
                    CalendarPager({ store.step(it) }) { offset ->
                        CalendarAgendaList(store, store.days(offset), openDetail, openLayer)
                    }
                }
            }
        }
    }

    // usePlatformDefaultWidth = false lets the dialog content fill the whole screen width rather
    // than the platform's default dialog width.
    sheet.value?.let { current ->
        Dialog(
            onDismissRequest = { sheet.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The sheet is drawn first and the error alert after it, so within this Box the alert
            // sits above the sheet.
            Box(Modifier.fillMaxSize().background(colors.canvas).padding(top = 8.dp)) {
                when (current) {
                    is CalendarSheet.Detail -> CalendarEventDetail(
                        store = store,
                        // The live row, re-resolved by id, so a saved edit shows once the reload lands.
                        group = store.groupsOn(CalendarDates.day(current.group.event.start, store.zone))
                            .firstOrNull { it.id == current.group.id } ?: current.group,
                        onDone = { sheet.value = null },
                        onEdit = { row -> sheet.value = CalendarSheet.Edit(row) },
                        onJoinRoom = { room ->
                            sheet.value = null
                            onJoinRoom(room)
                        },
                        onOpenWork = { path ->
                            sheet.value = null
                            navigator?.open(MemberSurface.WORK, path)
                        },
                    )
                    is CalendarSheet.Layer -> CalendarLayerDetail(
                        item = current.item,
                        zone = store.zone,
                        onDone = { sheet.value = null },
                        onOpenNote = { path ->
                            sheet.value = null
                            navigator?.open(MemberSurface.WORK, path)
                        },
                    )
                    // Sources and Schedule close by nulling the sheet state, with no follow-up
                    // sheet.
                    CalendarSheet.Sources -> CalendarSourcesSheet(store) { sheet.value = null }
                    CalendarSheet.Schedule -> CalendarScheduleComposer(store) { sheet.value = null }
                    // Both close and save simply clear the sheet state.
                    CalendarSheet.QuickAdd -> CalendarQuickAddView(
                        store = store,
                        onClose = { sheet.value = null },
                        onSaved = { sheet.value = null },
                    )
                    is CalendarSheet.Create -> CalendarEditor(
                        store = store,
                        editing = null,
                        initialStart = current.start,
                        initialEnd = current.end,
                        onDone = { sheet.value = null },
                        onDismiss = { sheet.value = null },
                    )
                    is CalendarSheet.Edit -> {
                        // Back returns to the event's detail, which re-resolves the live row
                        // by id; if it is no longer on that day the sheet closes instead.
                        val liveGroup = store.groupsOn(CalendarDates.day(current.event.start, store.zone))
                            .firstOrNull { it.id == current.event.id }
                        val backToDetail: () -> Unit = { sheet.value = liveGroup?.let { CalendarSheet.Detail(it) } }
                        // Back and the editor's Done both use backToDetail, while onDismiss closes
                        // the sheet outright without returning to the detail.
                        BackHandler(onBack = backToDetail)
                        CalendarEditor(
                            store = store,
                            editing = current.event,
                            initialStart = null,
                            initialEnd = null,
                            onDone = backToDetail,
                            onDismiss = { sheet.value = null },
                        )
                    }
                }
                // Errors surface above the open sheet.
                store.errorMessage?.let { message ->
                    ErrorAlert(message = message, onDismiss = { store.errorMessage = null })
                }
            }
        }
    }
    // A store error can outlive the sheet it arose in, so the alert also shows over the main view.
    HapticWhenSet(Haptic.ERROR, store.errorMessage)
    // Only when no sheet is open, because the dialog renders its own copy of the alert. This keeps
    // the same error from showing twice.
    if (sheet.value == null) {
        store.errorMessage?.let { message -> ErrorAlert(message = message, onDismiss = { store.errorMessage = null }) }
    }
}

/**
 * Lays out the top bar: a view menu on the left, the period title centred with weight 1f, and an
 * add menu on the right. Each menu's open flag is local state and is cleared before the chosen
 * item's action runs.
 */
@Composable
private fun CalendarBar(
    store: CalendarStore,
    onNewEvent: () -> Unit,
    onQuickAdd: () -> Unit,
    onSchedule: () -> Unit,
    onSources: () -> Unit,
) {
    val colors = Starlings.colors
    val viewMenuOpen = remember { mutableStateOf(false) }
    val addMenuOpen = remember { mutableStateOf(false) }
    val title = periodTitle(store)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // View picker, Today and sources.
        Box {
            BarButton(Icons.Filled.MoreHoriz, stringResource(R.string.cal_view)) { viewMenuOpen.value = true }
            DropdownMenu(expanded = viewMenuOpen.value, onDismissRequest = { viewMenuOpen.value = false }) {
                // One item per CalendarLayout entry, in declaration order. Only the item equal to
                // store.layout shows a check mark.
                CalendarLayout.entries.forEach { layout ->
                    DropdownMenuItem(
                        text = { Text(stringResource(layoutLabel(layout))) },
                        onClick = { viewMenuOpen.value = false; store.choose(layout) },
                        leadingIcon = { Icon(layoutIcon(layout), null) },
                        trailingIcon = {
                            if (layout == store.layout) {
                                Icon(Icons.Filled.Check, null)
                            }
                        },
                    )
                }
                HorizontalDivider(color = colors.border)
                // Today and Calendars share the view menu, separated from the layout choices by
                // the divider.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.cal_today)) },
                    onClick = { viewMenuOpen.value = false; store.goToToday() },
                    leadingIcon = { Icon(Icons.Filled.CalendarToday, null) },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.cal_calendars)) },
                    onClick = { viewMenuOpen.value = false; onSources() },
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.List, null) },
                )
            }
        }

        Text(
            text = title,
            modifier = Modifier.weight(1f).semantics { heading() },
            color = colors.primary,
            style = StarlingsType.headline.copy(textAlign = TextAlign.Center),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // New event + quick add + scheduling assistant.
        Box {
            BarButton(Icons.Filled.Add, stringResource(R.string.cal_add)) { addMenuOpen.value = true }
            DropdownMenu(expanded = addMenuOpen.value, onDismissRequest = { addMenuOpen.value = false }) {
                // New event and Quick add are disabled when the store has no writable calendar,
                // matching the null onCreate in the time grid. Schedule is enabled only when
                // store.room is non-null.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.cal_new_event)) },
                    onClick = { addMenuOpen.value = false; onNewEvent() },
                    leadingIcon = { Icon(Icons.Filled.Add, null) },
                    enabled = store.writableCalendars.isNotEmpty(),
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.cal_quick_add_title)) },
                    onClick = { addMenuOpen.value = false; onQuickAdd() },
                    leadingIcon = { Icon(Icons.Filled.AutoAwesome, null) },
                    enabled = store.writableCalendars.isNotEmpty(),
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.cal_schedule)) },
                    onClick = { addMenuOpen.value = false; onSchedule() },
                    leadingIcon = { Icon(Icons.Filled.Groups, null) },
                    enabled = store.room != null,
                )
            }
        }
    }
}

/**
 * Draws a 42dp circular icon button. clearAndSetSemantics replaces the icon's semantics with just
 * the label and button role, so accessibility services announce it as one button.
 */
@Composable
private fun BarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = Starlings.colors
    Box(
        modifier = Modifier
            .size(42.dp)
            .background(colors.elevated, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.primary)
    }
}

/**
 * Makes the whole banner row one retry button. Its spoken description is formatted from
 * cal_retry_label with the failure message as the argument, instead of reading the parts
 * separately.
 */
@Composable
private fun RefreshBanner(message: String, onRetry: () -> Unit) {
    val colors = Starlings.colors
    val retryLabel = stringResource(R.string.cal_retry_label, message)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.panel)
            .clickable(role = Role.Button, onClick = onRetry)
            .clearAndSetSemantics {
                contentDescription = retryLabel
                role = Role.Button
            }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Sync, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.danger)
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = colors.danger,
            style = StarlingsType.caption,
        )
        Text(
            text = stringResource(R.string.cal_try_again),
            color = colors.danger,
            style = StarlingsType.caption.copy(fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Shows a store error with two buttons. OK only calls onDismiss. Copy puts the message on the
 * clipboard, using it as both clip label and text, then calls onDismiss. Clearing the error is
 * left to the caller, which here sets store.errorMessage to null.
 */
@Composable
internal fun ErrorAlert(message: String, onDismiss: () -> Unit) {
    val colors = Starlings.colors
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cal_ok), color = colors.primary) } },
        dismissButton = {
            TextButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(message, message))
                onDismiss()
            }) { Text(stringResource(R.string.cal_copy), color = colors.primary) }
        },
        title = { Text(stringResource(R.string.cal_title)) },
        text = { Text(message) },
        containerColor = colors.elevated,
        titleContentColor = colors.primary,
        textContentColor = colors.secondary,
    )
}

/** The period title shown in the bar. */
@Composable
private fun periodTitle(store: CalendarStore): String {
    // first() and last() throw on an empty list, so this relies on store.days holding at least one
    // day.
    val days = store.days
    val first = days.first()
    val last = days.last()
    return when (store.layout) {
        CalendarLayout.DAY -> CalendarChrome.date(store.anchor, "EEEEMMMMd")
        // For a 3-day span of Jan 30 to Feb 1 in one year, the third branch is skipped. The middle
        // branch gives "MMM" for the first day and "MMMyyyy" for the last. A span from Dec 31 to
        // Jan 1 crosses years, so both ends carry the year.
        CalendarLayout.TWO_DAY, CalendarLayout.THREE_DAY ->
            if (first.month == last.month && first.year == last.year) {
                CalendarChrome.date(first, "MMMMyyyy")
            } else if (first.year == last.year) {
                "${CalendarChrome.date(first, "MMM")} – ${CalendarChrome.date(last, "MMMyyyy")}"
            } else {
                "${CalendarChrome.date(first, "MMMyyyy")} – ${CalendarChrome.date(last, "MMMyyyy")}"
            }
        CalendarLayout.MONTH -> CalendarChrome.date(store.anchor, "MMMMyyyy")
        // In List view, a range of the 3rd to the 9th within one month formats the end with "d"
        // alone. A range crossing months formats it with "MMMd".
        CalendarLayout.AGENDA -> {
            val sameMonth = first.month == last.month && first.year == last.year
            "${CalendarChrome.date(first, "MMMd")} – ${CalendarChrome.date(last, if (sameMonth) "d" else "MMMd")}"
        }
    }
}

/**
 * Maps each layout to its menu label resource. Because this is an exhaustive when over the enum,
 * adding a layout fails to compile until a label is added here.
 */
fun layoutLabel(layout: CalendarLayout): Int = when (layout) {
    CalendarLayout.DAY -> R.string.cal_layout_day
    CalendarLayout.TWO_DAY -> R.string.cal_layout_two_days
    CalendarLayout.THREE_DAY -> R.string.cal_layout_three_days
    CalendarLayout.MONTH -> R.string.cal_layout_month
    CalendarLayout.AGENDA -> R.string.cal_layout_list
}

/**
 * TWO_DAY and THREE_DAY share the week icon, so only their labels tell them apart in the view
 * menu.
 */
private fun layoutIcon(layout: CalendarLayout): ImageVector = when (layout) {
    CalendarLayout.DAY -> Icons.Filled.ViewDay
    CalendarLayout.TWO_DAY, CalendarLayout.THREE_DAY -> Icons.Filled.ViewWeek
    CalendarLayout.MONTH -> Icons.Filled.ViewModule
    CalendarLayout.AGENDA -> Icons.Filled.ViewList
}

/** New-event seed: half an hour from now, snapped up, when viewing today; else the day's opening hour. */
private fun newEventSheet(store: CalendarStore): CalendarSheet.Create {
    val zone = store.zone
    // The anchor is compared with today's date in store.zone, the same zone the other branch
    // builds its time in.
    val start = if (store.anchor == LocalDate.now(zone)) {
        // With 15-minute snapping, a press at 10:07 gives 10:37 before snapping, which rounding up
        // turns into 10:45.
        CalendarPacking.snapUp(System.currentTimeMillis() + 30 * 60_000L, store.display.snapMinutes)
    } else {
        // Builds dayStartHour:00 on the anchor date. Per java.time's atZone, a local time that
        // falls in a daylight-saving gap moves later by the gap's length.
        LocalDateTime.of(store.anchor, LocalTime.of(store.display.dayStartHour, 0))
            .atZone(zone).toInstant().toEpochMilli()
    }
    // Both branches get the same default length, durationMinutes converted to milliseconds,
    // matching the time grid's create handler.
    return CalendarSheet.Create(start, start + store.display.durationMinutes * 60_000L)
}
