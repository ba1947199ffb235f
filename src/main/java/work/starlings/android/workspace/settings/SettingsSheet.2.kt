/*
 * Renders settings inside a modal bottom sheet, as a sidebar-plus-detail row on regular width or a
 * single column on compact width. The selected page id and an optional calendar pane id live in
 * saveable state. Each composition reads them to derive the page, the pane, the header title and
 * whether back is intercepted. Selection flows through navigate, which either hands off to
 * openHomeSettings or stores the new id and clears the pane. Every back path, system or button,
 * calls the same back function with the current state holders, and both layouts pass identical
 * arguments to settingsPage.
 */
package work.starlings.android.workspace.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.isRegularWidth

/**
 * One settings sheet with an index, then focused detail pages.
 * Compact width navigates by replacing the list with detail and showing a back affordance. Regular
 * width keeps the index visible and renders selection/detail in a split pane. Home is the one
 * special case: selecting it opens the separate home settings instead of a detail page.
 */
@Composable
fun SettingsSheet(
    account: OwnerAccount,
    openHomeSettings: () -> Unit,
    dismiss: () -> Unit,
    initialPage: String? = null,
) {
    // Saved with rememberSaveable so the selection survives configuration changes; a null id
    // leaves no page selected, which the title and compact back button below treat as the index.
    val pageId = rememberSaveable { mutableStateOf(initialPage) }
    // Kept as a raw id and only honoured while the calendar page is current, so a leftover id from
    // another page resolves to no pane rather than a stray calendar view.
    val rawCalendarPaneId = rememberSaveable { mutableStateOf<String?>(null) }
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
    // Intercepts system back only when there is a calendar pane to leave or, on compact width, a
    // detail page to close. Otherwise back is left to the sheet itself.
    BackHandler(calendarPane != null || (page != null && !regularWidth)) {
        back(calendarPane, regularWidth, rawCalendarPaneId, pageId)
    }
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
        // Title precedence is pane, then page, then the generic settings title. For example, the
        // calendar page with a pane open shows calendarPaneTitle for that pane.
        val title = calendarPane?.let { calendarPaneTitle(it) } ?: page?.let { stringResource(it.title) }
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
                            onClick = { back(calendarPane, regularWidth, rawCalendarPaneId, pageId) },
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
                        onClick = { back(calendarPane, regularWidth, rawCalendarPaneId, pageId) },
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

/**
 * Fixed sidebar width used only by the regular-width layout.
 */
private val SIDEBAR_WIDTH = 220.dp
