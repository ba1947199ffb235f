/*
 * Renders two calendar views from a CalendarStore: a scrolling agenda split by day, and a month
 * grid of seven-cell week rows above a list for one chosen day. Both views ask the store for each
 * day's event groups (CalGroup) and layers (CalendarLayerItem). Taps on rows go back to the caller
 * through onSelect and onSelectLayer, while taps on grid cells call store.select. One value from
 * rememberMinuteClock is passed to every row and block, so they all get the same `now`.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import work.starlings.android.CalGroup
import work.starlings.android.CalendarTile
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * Agenda view. Each section from store.agenda gives a day divider, then that day's layers, then
 * its event groups, in that order.
 */
@Composable
fun CalendarAgendaList(
    store: CalendarStore,
    days: List<LocalDate>,
    onSelect: (CalGroup) -> Unit,
    onSelectLayer: (CalendarLayerItem) -> Unit,
) {
    val sections = store.agenda(days)
    val context = LocalContext.current
    val minutes = rememberMinuteClock()
    val colors = Starlings.colors
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With no sections, the empty-week text is the only item, because the forEach below then
        // adds nothing.
        if (sections.isEmpty()) {
            item { Text(stringResource(R.string.cal_nothing_this_week), modifier = Modifier.padding(top = 24.dp), color = colors.secondary, style = StarlingsType.subheadline) }
        }
        // The divider key uses the form "day-<date>" and the row keys use "<date>-<id>", so they
        // stay apart. LazyColumn keys must be unique, so a layer and a group on the same day must
        // not share an id.
        sections.forEach { section ->
            item(key = "day-${section.day}") { DayDivider(section.day) }
            // Layers are fetched from the store by date, not taken from the section, so they only
            // appear under days that agenda returned.
            val layers = store.layersOn(section.day)
            // The spoken description ends with the number of layers on this day, not the number of
            // items in the whole list.
            items(layers, key = { "${section.day}-${it.id}" }) { layer ->
                CalendarLayerRow(
                    layer = layer,
                    zone = store.zone,
                    now = minutes,
                    compact = false,
                    modifier = Modifier.semantics { contentDescription = "${CalendarLayerChrome.displayTitle(context, layer)}, ${CalendarLayerChrome.whenText(context, layer, store.zone)}, ${layers.size}" },
                ) { onSelectLayer(layer) }
            }
            // Here the trailing count is section.groups.size, which counts only this day's event
            // groups.
            items(section.groups, key = { "${section.day}-${it.id}" }) { group ->
                EventRow(
                    group,
                    store.colors(group),
                    minutes,
                    store.zone,
                    false,
                    Modifier.semantics { contentDescription = "${group.event.title}, ${CalendarTile.timeLabel(group.event.start, group.event.end, group.event.startTimeZone, store.zone)}, ${section.groups.size}" },
                ) { onSelect(group) }
            }
        }
    }
}

/**
 * Month view. The days list is read in rows of seven. Its first seven entries set the weekday
 * header. The anchor marks the selected cell and picks which day the lower list shows.
 */
@Composable
fun CalendarMonthGrid(
    store: CalendarStore,
    days: List<LocalDate>,
    onSelect: (CalGroup) -> Unit,
    onSelectLayer: (CalendarLayerItem) -> Unit,
    anchor: LocalDate = store.anchor,
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val minutes = rememberMinuteClock()
    // LocalDate.now() uses the system default zone, not store.zone, so the "today" circle follows
    // the device clock.
    val today = LocalDate.now()
    // Only the month and year of this value are used. They decide which days are drawn dimmed as
    // outside the month.
    val month = anchor.withDayOfMonth(1)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            // Header letters come from the first seven days, so the header starts on the same
            // weekday as the grid. NARROW gives a short form in the default locale.
            days.take(7).forEach { day ->
                Text(
                    day.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, Locale.getDefault()),
                    modifier = Modifier.weight(1f),
                    color = colors.secondary,
                    style = StarlingsType.caption2.copy(textAlign = TextAlign.Center),
                )
            }
        }
        // For example, 35 days make 5 rows. If the count is not a multiple of seven, the last row
        // has fewer cells, and each is wider because every cell has weight 1f.
        days.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { day ->
                    val groups = store.groupsOn(day)
                    val layers = store.layersOn(day)
                    val inMonth = day.month == month.month && day.year == month.year
                    val isToday = day == today
                    val selected = day == anchor
                    val visibleLayers = layers.take(1)
                    // A shown layer takes one of the two event slots in the cell.
                    val limit = if (layers.isEmpty()) 2 else 1
                    // Example: 3 groups and 2 layers give 1 visible layer, a limit of 1 and 1
                    // visible group, so overflow = 3+2-1-1 = 3 and the cell shows "+3". With 3
                    // groups and no layers, the limit is 2 and overflow is 1.
                    val visible = groups.take(limit)
                    val overflow = groups.size + layers.size - visible.size - visibleLayers.size
                    // The count read aloud includes every group and layer on the day, including
                    // those hidden behind "+n".
                    val cellDescription = stringResource(
                        R.string.cal_a11y_day_events,
                        CalendarChrome.date(day, "EEEEMMMMd"),
                        groups.size + layers.size,
                    )
                    // The height is fixed at 84dp. It fits the day circle and two 13dp slots with
                    // 2dp spacing, so the row height does not change with how many items a day
                    // has.
                    Column(
                        Modifier
                            .weight(1f)
                            .height(84.dp)
                            .background(if (selected) colors.elevated else Color.Transparent)
                            .clickable(role = Role.Button) { store.select(day) }
                            .clearAndSetSemantics {
                                contentDescription = cellDescription
                                role = Role.Button
                                this.selected = selected
                            },
                    ) {
                        HorizontalDivider(thickness = 1.dp, color = colors.border)
                        Column(
                            Modifier.padding(horizontal = 2.dp, vertical = 3.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(22.dp)
                                    .background(if (isToday) colors.accent else Color.Transparent, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "${day.dayOfMonth}",
                                    color = if (isToday) colors.accentInk else if (inMonth) colors.primary else colors.secondary,
                                    style = StarlingsType.caption.copy(fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal),
                                )
                            }
                            // At most one layer is drawn, and it sits above the events, matching
                            // the slot count worked out above.
                            visibleLayers.forEach { layer ->
                                LayerBlock(layer, minutes, store.zone, true, Modifier.fillMaxWidth().height(13.dp))
                            }
                            visible.forEach { group ->
                                EventBlock(group, store.colors(group), minutes, store.zone, true, Modifier.fillMaxWidth().height(13.dp))
                            }
                            // "+n" appears only when some items did not fit.
                            if (overflow > 0) {
                                Text("+$overflow", color = colors.secondary, style = StarlingsType.caption2)
                            }
                        }
                    }
                }
            }
        }
        HorizontalDivider(thickness = 1.dp, color = colors.border)
        // The lower list shows the anchor day, not today.
        val selectedGroups = store.groupsOn(anchor)
        val selectedLayers = store.layersOn(anchor)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Layers are listed before the empty check, so a day with only layers shows them and
            // no empty text. Layers and groups both use it.id as their key in this one list, so
            // their ids must not clash.
            items(selectedLayers, key = { it.id }) { layer ->
                CalendarLayerRow(
                    layer = layer,
                    zone = store.zone,
                    now = minutes,
                    compact = true,
                    modifier = Modifier.semantics { contentDescription = "${CalendarLayerChrome.displayTitle(context, layer)}, ${CalendarLayerChrome.whenText(context, layer, store.zone)}, ${selectedLayers.size}" },
                ) { onSelectLayer(layer) }
            }
            // The empty-day text appears only when the day has no groups and no layers.
            if (selectedGroups.isEmpty() && selectedLayers.isEmpty()) {
                item { Text(stringResource(R.string.cal_nothing_this_day), modifier = Modifier.fillMaxWidth().padding(top = 18.dp), color = colors.secondary, style = StarlingsType.subheadline) }
            } else {
                // Rows here are built in compact form. Their description ends with the number of
                // groups on the anchor day.
                items(selectedGroups, key = { it.id }) { group ->
                    EventRow(
                        group,
                        store.colors(group),
                        minutes,
                        store.zone,
                        true,
                        Modifier.semantics { contentDescription = "${group.event.title}, ${CalendarTile.timeLabel(group.event.start, group.event.end, group.event.startTimeZone, store.zone)}, ${selectedGroups.size}" },
                    ) { onSelect(group) }
                }
            }
        }
    }
}
