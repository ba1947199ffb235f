/*
 * Renders a scrollable settings screen for calendar display options and writes each choice back
 * through CalendarStore. CalendarDisplaySettings wraps CalendarDisplaySections in a padded,
 * vertically scrolling column. The sections read the store's current display once per composition
 * and build menu rows, a slider and toggles from it. Each change builds a new CalendarDisplay,
 * using copy or a with helper, and hands it to store.updateDisplay; the default view instead goes
 * through store.setDefaultLayout. Private helpers format hour and length labels and draw the inset
 * dividers.
 */
package work.starlings.android.workspace.calendar

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import work.starlings.android.CalendarLayout
import work.starlings.android.R
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListMenuRow
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.MenuChoice
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.layoutLabel

@Composable
fun CalendarDisplaySettings(store: CalendarStore) {
    // Scrolling and outer padding are applied here, so CalendarDisplaySections only lays out its
    // rows and adds no scroll of its own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        CalendarDisplaySections(store)
    }
}

@Composable
fun CalendarDisplaySections(store: CalendarStore) {
    val colors = Starlings.colors
    val context = LocalContext.current
    // Every choice lambda below derives its new value from this one snapshot, so each change is
    // applied on top of the values shown when the screen was last composed.
    val display = store.display
    // Each call replaces the whole display value in the store rather than patching one field.
    fun set(value: CalendarDisplay) = store.updateDisplay(value)

    Column {
        ListSection(header = stringResource(R.string.cal_display_title)) {
            // Start-hour choices cover 0 to 23, and the current hour is marked chosen by comparing
            // each h with dayStartHour.
            ListMenuRow(
                stringResource(R.string.cal_day_starts),
                hour(display.dayStartHour),
                (0..23).map { h ->
                    MenuChoice(hour(h), chosen = h == display.dayStartHour) { set(display.withStartHour(h)) }
                },
            )
            Divider()
            // End-hour choices start at 1, not 0; whatever withEndHour does with the start hour is
            // left to CalendarDisplay.
            ListMenuRow(
                stringResource(R.string.cal_day_ends),
                hour(display.dayEndHour),
                (1..23).map { h ->
                    MenuChoice(hour(h), chosen = h == display.dayEndHour) { set(display.withEndHour(h)) }
                },
            )
            Divider()
            // Both the current value and every choice use lengthLabel, so 120 reads as a two-hour
            // plural while 45 or 90 read as minutes.
            ListMenuRow(
                stringResource(R.string.cal_default_length),
                lengthLabel(context, display.durationMinutes),
                CalendarDisplay.durationChoices.map { minutes ->
                    MenuChoice(lengthLabel(context, minutes), chosen = minutes == display.durationMinutes) {
                        set(display.copy(durationMinutes = minutes))
                    }
                },
            )
            Divider()
            ListMenuRow(
                stringResource(R.string.cal_snap_to),
                stringResource(R.string.cal_n_minutes, display.snapMinutes),
                CalendarDisplay.snapChoices.map { minutes ->
                    MenuChoice(context.getString(R.string.cal_n_minutes, minutes), chosen = minutes == display.snapMinutes) {
                        set(display.copy(snapMinutes = minutes))
                    }
                },
            )
            Divider()
            // The default layout is held on the store apart from CalendarDisplay, which is why its
            // choice calls setDefaultLayout instead of set.
            val preferred = store.defaultLayout
            ListMenuRow(
                stringResource(R.string.cal_default_view),
                stringResource(layoutLabel(preferred)),
                CalendarLayout.entries.map { layout ->
                    MenuChoice(context.getString(layoutLabel(layout)), chosen = layout == preferred) {
                        store.setDefaultLayout(layout)
                    }
                },
            )
            Divider()
            // Grid scale in points per hour, snapped to multiples of 4.
            ListRow(Modifier, true) {
                val scaleLabel = stringResource(R.string.cal_grid_scale)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(text = scaleLabel, color = colors.primary, style = StarlingsType.body)
                    // The shown value is hourHeight rounded to a whole number, so a fractional
                    // height reads as the nearest integer.
                    Text(
                        text = stringResource(R.string.cal_grid_points, display.hourHeight.roundToInt()),
                        color = colors.secondary,
                        style = StarlingsType.body,
                    )
                }
                // With a 24 to 160 range and 33 steps, the slider has 35 stops spaced (160 - 24) /
                // 34 = 4 apart: 24, 28, and so on up to 160. onValueChange also rounds to the
                // nearest multiple of 4, so a drag value of 53.7 becomes round(13.4) * 4 = 52,
                // while stop values pass through unchanged.
                Slider(
                    value = display.hourHeight,
                    onValueChange = { set(display.withHourHeight((it / 4f).roundToInt() * 4f)) },
                    valueRange = 24f..160f,
                    steps = 33,
                    colors = SliderDefaults.colors(
                        thumbColor = colors.accent,
                        activeTrackColor = colors.accent,
                        activeTickColor = colors.accent,
                        inactiveTrackColor = colors.field,
                        inactiveTickColor = colors.field,
                    ),
                    modifier = Modifier.semantics { contentDescription = scaleLabel },
                )
            }
            // Each toggle writes only its own flag through copy and keeps every other display
            // setting from the snapshot.
            ListRow(Modifier, true) {
                StarlingsToggle(
                    label = stringResource(R.string.cal_show_declined),
                    on = display.showsDeclined,
                    onChange = { set(display.copy(showsDeclined = it)) },
                )
            }
            ListRow(Modifier, true) {
                StarlingsToggle(
                    label = stringResource(R.string.cal_show_hidden),
                    on = display.showsHidden,
                    onChange = { set(display.copy(showsHidden = it)) },
                )
            }
            // The off label serves twice: as the row's value when secondaryZone is null, and as
            // the first choice, which clears secondaryZoneId and is marked chosen while it is
            // null.
            val none = stringResource(R.string.cal_off)
            ListMenuRow(
                stringResource(R.string.cal_second_timezone),
                display.secondaryZone?.city ?: none,
                listOf(MenuChoice(none, chosen = display.secondaryZoneId == null) { set(display.copy(secondaryZoneId = null)) }) +
                    store.offeredZones.map { zone ->
                        MenuChoice(zone.city, chosen = zone.id == display.secondaryZoneId) {
                            set(display.copy(secondaryZoneId = zone.id))
                        }
                    },
            )
        }

        ListFooter(stringResource(R.string.cal_device_footer))
    }
}

/**
 * Only whole hours of at least 60 minutes use the hour plural, so 120 gives hours = 2. Values such
 * as 90, 45 or 0 fall through to the minutes string.
 */
private fun lengthLabel(context: Context, minutes: Int): String =
    if (minutes >= 60 && minutes % 60 == 0) {
        val hours = minutes / 60
        context.resources.getQuantityString(R.plurals.cal_n_hours, hours, hours)
    } else {
        context.getString(R.string.cal_n_minutes, minutes)
    }

@Composable
private fun Divider() {
    // The 16dp start inset lines the divider up with the row content instead of running edge to
    // edge.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 1.dp, color = Starlings.colors.border)
}

/**
 * Zero-padded two-digit hour, clamped to 0..23.
 */
private fun hour(h: Int): String = "%02d".format(h.coerceIn(0, 23))
