/*
 * Keeps the whole scheduling form as remembered Compose state and derives the candidate slot from
 * it on every recomposition: the chosen day, start time and length in the chosen zone become a
 * millisecond span. Two effects fill data from CalendarStore. One loads the invitee directory and
 * the day-strip agenda once per store; the other refetches guests' free/busy whenever the guests,
 * day or zone change. BusyBar draws that free/busy against the slot and turns taps back into a new
 * start time. Saving calls store.schedule with the title, span, guests and zone id, and closes the
 * sheet only on success.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch
import work.starlings.android.CalEvent
import work.starlings.android.R
import work.starlings.android.ui.FormSheetBar
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListMenuRow
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.MenuChoice
import work.starlings.android.ui.SegmentedChoice
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.home.roomLink
import work.starlings.contracts.CalendarFreeBusyPerson

/**
 * The scheduling assistant: pick a day from the strip (own events and published items on each
 * card), a time in a working zone and a length, add guests and see when they are busy, then
 * create the meeting in your Starlings room.
 */
@Composable
fun CalendarScheduleComposer(store: CalendarStore, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val colors = Starlings.colors
    val offered = store.offeredZones
    // The starting zone comes from CalendarSchedule.preferred, using the store's zone and the
    // offered list; after that only the timezone menu changes it.
    var zone by remember { mutableStateOf(CalendarSchedule.preferred(null, store.zone.id, offered = offered)) }
    // zoneId and today are recomputed from zone.zone on each recomposition, so switching zones can
    // shift which date counts as today.
    val zoneId = ZoneId.of(zone.zone)
    val today = LocalDate.now(zoneId)
    var weekends by remember { mutableStateOf(false) }
    // day is seeded from the weekday-only strip and is not reset when the weekends toggle later
    // changes the strip.
    var day by remember { mutableStateOf(CalendarSchedule.stripDays(today, false).first()) }
    var time by remember { mutableStateOf(LocalTime.of(10, 0)) }
    // length is in minutes and is only ever set from CalendarSchedule.durations, so the segmented
    // choice's indexOf always finds it.
    var length by remember { mutableIntStateOf(CalendarSchedule.durations.first()) }
    val defaultTitle = stringResource(R.string.cal_default_meeting_title)
    var title by remember { mutableStateOf(defaultTitle) }
    var guests by remember { mutableStateOf(emptyList<String>()) }
    var typed by remember { mutableStateOf("") }
    var directory by remember { mutableStateOf(emptyList<CalendarAvailability.Suggestion>()) }
    // Pair of own events and published layer items, handed together to every strip card.
    var agenda by remember { mutableStateOf(emptyList<CalEvent>() to emptyList<CalendarLayerItem>()) }
    var people by remember { mutableStateOf(emptyList<CalendarFreeBusyPerson>()) }
    var saving by remember { mutableStateOf(false) }
    val days = CalendarSchedule.stripDays(today, weekends)
    // For example, the chosen day at 10:00 becomes that instant's epoch milliseconds in the chosen
    // zone; a 30-minute length then adds 1,800,000 ms to give the end.
    val start = day.atTime(time).atZone(zoneId).toInstant().toEpochMilli()
    val slot = CalendarAvailability.Span(start, start + length * 60_000L)

    // Keyed on store only, so this runs once. Toggling weekends later changes days.size but does
    // not reload the agenda, which was requested for days.size + 14 at first composition.
    LaunchedEffect(store) {
        directory = store.inviteeSuggestions()
        agenda = store.scheduleAgenda(days.size + 14)
    }
    // Relaunches whenever the guest list, day or zone changes. Compose cancels a still-running
    // fetch when a key changes, so people follows the latest selection.
    LaunchedEffect(guests, day, zone) { people = store.freeBusy(guests, day) }

    // Shared by the keyboard search action, tapping a suggestion and the add row; clearing typed
    // also resets the suggestion filter.
    fun add(email: String) {
        guests = CalendarSchedule.addGuest(guests, email)
        typed = ""
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        FormSheetBar(
            stringResource(R.string.cal_schedule_title),
            stringResource(R.string.cal_close),
            onDone,
            stringResource(if (saving) R.string.cal_saving else R.string.cal_save),
            !saving && title.isNotBlank() && store.room != null,
            {
                // saving is set before the launch, so the button disables at once and a second tap
                // cannot start another schedule call.
                saving = true
                scope.launch {
                    val ok = store.schedule(title, slot.start, slot.end, guests, zone.zone)
                    // If the call fails, saving is cleared and the sheet stays open with every
                    // input intact.
                    saving = false
                    if (ok) onDone()
                }
            },
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Dates are compared by value in the chosen zone, so the header reads Today or
            // Tomorrow only for those two days.
            val header = when (day) {
                today -> R.string.cal_today_caps
                today.plusDays(1) -> R.string.cal_tomorrow_caps
                else -> R.string.cal_when_caps
            }
            Column(Modifier.padding(horizontal = 16.dp)) {
                ListSection(stringResource(header)) {
                    ListRow {
                        StarlingsToggle(stringResource(R.string.cal_weekends), weekends, { weekends = it })
                    }
                }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // AgendaStripItemContent returns item content, which is then invoked with this
                // item scope and the index. Picking a card sets day.
                items(days.size) { index ->
                    AgendaStripItemContent(days, day, agenda.first, agenda.second, colors, { day = it }, zoneId)(this, index)
                }
            }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                ListSection(stringResource(R.string.cal_timezone_caps)) {
                    ListMenuRow(
                        stringResource(R.string.cal_timezone_caps),
                        zone.city,
                        offered.map { MenuChoice(it.city, it == zone) { zone = it } },
                    )
                    ListMenuRow(
                        stringResource(R.string.cal_starts),
                        time.toString(),
                        (0 until 24 * 4).map { LocalTime.of(it / 4, it % 4 * 15) }.map { MenuChoice(it.toString(), it == time) { time = it } },
                    )
                    ListRow(divider = true) {
                        Text(stringResource(R.string.cal_duration_minutes), color = colors.secondary, style = StarlingsType.caption)
                        SegmentedChoice(
                            CalendarSchedule.durations.map { "$it" },
                            CalendarSchedule.durations.indexOf(length),
                            { length = CalendarSchedule.durations[it] },
                        )
                    }
                }
                ListSection(stringResource(R.string.cal_invitees)) {
                    guests.forEach { email ->
                        ListRow(divider = true) {
                            // Tapping a guest's address removes it from the list, which also
                            // retriggers the free/busy fetch.
                            Text(email, Modifier.clickable(role = Role.Button) { guests = guests - email }, color = colors.primary, style = StarlingsType.body)
                        }
                    }
                    ListRow(divider = guests.isNotEmpty()) {
                        StarlingsField(typed, { typed = it }, stringResource(R.string.cal_type_name_or_email), onSearch = { add(typed) })
                        // Suggestions are filtered from the directory by the typed text, the
                        // current guests and the signed-in email. That email is null when there
                        // are no credentials.
                        CalendarAvailability.matches(directory, typed, guests, store.account.session.credentials()?.email).forEach {
                            Text(
                                "${it.name} · ${it.email}",
                                Modifier.fillMaxWidth().clickable(role = Role.Button) { add(it.email) }.padding(vertical = 6.dp),
                                color = colors.accent,
                                style = StarlingsType.body,
                            )
                        }
                        // Any text containing '@' can be added exactly as typed, even when it
                        // matches no directory entry.
                        if (typed.contains('@')) {
                            Text(
                                stringResource(R.string.cal_add_invitee),
                                Modifier.clickable(role = Role.Button) { add(typed) }.padding(vertical = 6.dp),
                                color = colors.accent,
                                style = StarlingsType.body,
                            )
                        }
                    }
                }
                // The availability block appears only once there is at least one guest to check.
                if (guests.isNotEmpty()) {
                    Column {
                        ListSection(stringResource(R.string.cal_guest_availability)) {
                            ListRow {
                                // A tap replaces only the start time, converted from epoch ms in
                                // the chosen zone. Day and length stay the same, so the slot moves
                                // within the same day.
                                BusyBar(people, slot, day, zoneId, store.display.snapMinutes) { picked ->
                                    time = java.time.Instant.ofEpochMilli(picked).atZone(zoneId).toLocalTime()
                                }
                                // conflicts yields the names busy during the slot; an empty result
                                // shows the everyone-free line in the secondary colour instead of
                                // the danger colour.
                                val busy = CalendarAvailability.conflicts(people, slot, zoneId)
                                Text(
                                    if (busy.isEmpty()) stringResource(R.string.cal_everyone_free) else stringResource(R.string.cal_busy_then) + " " + busy.joinToString(", "),
                                    color = if (busy.isEmpty()) colors.secondary else colors.danger,
                                    style = StarlingsType.subheadline,
                                )
                                // People returned by unreadable get their own caption, separate
                                // from the busy list.
                                val unread = CalendarAvailability.unreadable(people)
                                if (unread.isNotEmpty()) {
                                    Text(
                                        stringResource(R.string.cal_no_availability_for) + " " + unread.joinToString(", "),
                                        color = colors.secondary,
                                        style = StarlingsType.caption,
                                    )
                                }
                            }
                        }
                        ListFooter(stringResource(R.string.cal_free_busy_footer))
                    }
                }
                ListSection(stringResource(R.string.cal_meeting_title)) {
                    ListRow { StarlingsField(title, { title = it }, stringResource(R.string.cal_meeting_title)) }
                }
                // The join link section appears only when the store has a room, the same condition
                // that enables saving.
                store.room?.let { room ->
                    ListSection(stringResource(R.string.cal_join_link_caps)) {
                        ListRow { Text(roomLink(room.slug), color = colors.secondary, style = StarlingsType.body) }
                    }
                }
            }
        }
    }
}

/**
 * The day's working band with everyone's busy time and the chosen slot; a tap moves the slot there.
 */
@Composable
private fun BusyBar(
    people: List<CalendarFreeBusyPerson>,
    slot: CalendarAvailability.Span,
    day: LocalDate,
    zone: ZoneId,
    snapMinutes: Int,
    onPick: (Long) -> Unit,
) {
    val colors = Starlings.colors
    // window is the time range the bar spans, derived from the slot, day and zone; busy holds
    // everyone's busy spans within it.
    val window = CalendarAvailability.window(slot, day, zone)
    val busy = CalendarAvailability.busy(people, window, zone)
    // coerceAtLeast(1L) keeps the divisor non-zero if the window has no length.
    val span = (window.end - window.start).coerceAtLeast(1L).toFloat()
    Canvas(
        Modifier.fillMaxWidth().height(28.dp).pointerInput(window) {
            // The tap's x as a fraction of the width, e.g. 0.25 a quarter of the way across, is
            // turned into an epoch-ms start by pick, snapped by snapMinutes.
            detectTapGestures { onPick(CalendarAvailability.pick(window, it.x / size.width, snapMinutes)) }
        },
    ) {
        // Linear map from epoch ms to pixels. In a 09:00–17:00 window (28,800,000 ms), 13:00 is
        // 14,400,000 ms in, so its x is half the width.
        fun x(ms: Long) = (ms - window.start) / span * size.width
        // The field background is drawn first, busy spans over it at half opacity, and the slot
        // last so it stays visible on top of busy time.
        drawRect(colors.field, size = size)
        busy.forEach { drawRect(colors.danger.copy(alpha = 0.5f), Offset(x(it.start), 0f), Size(x(it.end) - x(it.start), size.height)) }
        drawRect(colors.accent.copy(alpha = 0.6f), Offset(x(slot.start), 0f), Size(x(slot.end) - x(slot.start), size.height))
    }
}
