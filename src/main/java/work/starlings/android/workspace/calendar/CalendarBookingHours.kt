/*
 * Renders the booking-hours editor: it loads the booking settings through the store's client,
 * keeps the last server reply in `saved`, and keeps an editable copy in `draft`. Every control
 * reports a new value upward. `change` then replaces the draft and clears the confirmation note.
 * The save button sends the whole draft and replaces both `saved` and `draft` with the server's
 * reply. Load and save failures share one error state, and while `saving` is true every control is
 * disabled. `DayRow`, `ClockMenu` and `NumberRow` hold no booking data themselves, only UI state
 * such as an open menu or half-typed text.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import work.starlings.android.R
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.PickerOption
import work.starlings.android.ui.SearchablePickerRow
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.contracts.BookingDayHours
import work.starlings.contracts.BookingSettingsResponse
import work.starlings.contracts.BookingSettingsUpdate

/**
 * The booking-hours editor.
 *
 * It loads the booking settings, lets them be edited, and hands the whole set
 * back on one save. When the room has a booking page but Google is not
 * connected, the screen says so, but never blocks the save.
 */
@Composable
internal fun CalendarBookingHours(store: CalendarStore) {
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()

    // The settings we last loaded or saved, and the editable draft of them.
    val saved = remember { mutableStateOf<BookingSettingsResponse?>(null) }
    val draft = remember { mutableStateOf<BookingSettingsUpdate?>(null) }
    // True from the save tap until the save coroutine ends. It disables every toggle, picker and
    // field, and swaps the button label to the saving text.
    val saving = remember { mutableStateOf(false) }
    // Holds the sentence from a failed load or a failed save. While the draft is still null it
    // appears as a retry notice; after that it appears under the save button.
    val loadError = remember { mutableStateOf<String?>(null) }
    // Set to the confirmation text only after a successful save. Any later edit or save attempt
    // clears it.
    val note = remember { mutableStateOf<String?>(null) }
    // Bumped by retry to run the load again.
    val attempt = remember { mutableIntStateOf(0) }
    // Read under composition so the save coroutine below can show it.
    val confirmation = stringResource(R.string.booking_saved)

    // Load from the server, and again on each retry.
    LaunchedEffect(store, attempt.intValue) {
        // Clearing the old error first means a retry shows the spinner, not the previous notice,
        // while the call runs. This only holds while the draft is still null.
        loadError.value = null
        try {
            val result = store.account.client.call(CalendarExtraRoutes.bookingSettings)
            saved.value = result
            // The draft is rebuilt from the reply. A reload therefore replaces any unsaved edits.
            draft.value = BookingHours.draft(result)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the effect can stop when `store` or `attempt` changes or
            // the screen leaves composition. Only `StarlingsApiError` is turned into a message;
            // any other exception is not caught here.
            throw cancelled
        } catch (failure: StarlingsApiError) {
            loadError.value = failure.sentence
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // Where the booking page lives, if the room has one.
        ListSection(header = stringResource(R.string.booking_title)) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Before the first load `saved` is null, so `path` is null and the "none" note
                // shows until the reply arrives.
                val path = BookingHours.bookingPath(saved.value?.room)
                Text(
                    text = if (path == null) {
                        stringResource(R.string.booking_note_none)
                    } else {
                        stringResource(R.string.booking_note_path, path)
                    },
                    style = StarlingsType.footnote,
                    color = colors.secondary,
                )
                // The warning needs both a loaded room and `googleConnected` equal to false. It
                // only informs; the save button below does not check it.
                if (saved.value?.room != null && store.googleConnected == false) {
                    Text(
                        text = stringResource(R.string.booking_not_taking),
                        style = StarlingsType.callout,
                        color = colors.danger,
                    )
                }
            }
            // A null draft means nothing has loaded yet. Once a draft exists this block draws
            // nothing, so a later save failure is reported under the button instead of here.
            draft.value ?: run {
                val failure = loadError.value
                if (failure != null) {
                    WorkErrorNotice(
                        message = failure,
                        retryLabel = stringResource(R.string.work_retry),
                        onRetry = { attempt.intValue = attempt.intValue + 1 },
                    )
                } else {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            color = colors.secondary,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }

        // `current` is the draft as of this composition, used for display. The edit callbacks go
        // through `change`, which reads `draft.value` afresh, so each edit applies to the latest
        // draft.
        draft.value?.let { current ->
            ListSection(header = null) {
                ListRow(divider = true) {
                    StarlingsToggle(
                        label = stringResource(R.string.booking_take),
                        on = current.active,
                        onChange = { value ->
                            change(draft, note) { it.copy(active = value) }
                        },
                        enabled = !saving.value,
                    )
                }
                // The same string serves as both the row label and the picker placeholder.
                val zoneLabel = stringResource(R.string.booking_time_zone)
                SearchablePickerRow(
                    label = zoneLabel,
                    placeholder = zoneLabel,
                    options = BookingHours.timeZoneOptions(current.timezone).map { id ->
                        PickerOption(id = id, title = id)
                    },
                    selection = current.timezone,
                    onPick = { id -> change(draft, note) { it.copy(timezone = id) } },
                    emptyMessage = stringResource(R.string.work_no_options_match),
                    enabled = !saving.value,
                )
            }

            ListSection(header = stringResource(R.string.booking_days)) {
                // Dividers go only between rows (index above 0), never above the first weekday.
                BookingHours.Weekday.entries.forEachIndexed { index, weekday ->
                    if (index > 0) Divider()
                    // Each weekday's hours are looked up from the list on every composition, not
                    // stored separately.
                    val day = BookingHours.hours(current.weeklyHours, weekday)
                    DayRow(
                        weekday = weekday,
                        hours = day,
                        enabled = !saving.value,
                        onChange = { next ->
                            change(draft, note) {
                                // Built from `it`, the draft at the moment of the edit, so one
                                // day's change cannot overwrite a newer edit to another field.
                                it.copy(
                                    weeklyHours = BookingHours.replacing(
                                        it.weeklyHours, weekday, next,
                                    ),
                                )
                            }
                        },
                    )
                }
            }

            ListSection(header = null) {
                // Each spec supplies its own label, getter, setter and clamp. One `NumberRow`
                // serves every numeric setting.
                BookingHours.numberFields.forEachIndexed { index, spec ->
                    if (index > 0) Divider()
                    // Suppose a spec clamps to a maximum and the user types past it. `NumberRow`
                    // records `clamp(parsed)` as its last seen value, and `onChange` stores
                    // `spec.clamped(value)` in the draft. The next `value` then equals that
                    // record, so the typed text stays until focus leaves the field, when it is
                    // replaced by the clamped number.
                    NumberRow(
                        label = stringResource(spec.label),
                        value = spec.get(current),
                        clamp = spec::clamped,
                        enabled = !saving.value,
                        onChange = { value ->
                            change(draft, note) { spec.set(it, spec.clamped(value)) }
                        },
                    )
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Because every draft change recomposes this button, the `current` captured by its
                // click lambda is the draft as shown when tapped.
                FilledButton(
                    text = stringResource(
                        if (saving.value) R.string.cal_saving else R.string.booking_save,
                    ),
                    enabled = !saving.value,
                    onClick = {
                        saving.value = true
                        loadError.value = null
                        note.value = null
                        scope.launch {
                            try {
                                val result = store.account.client.call(
                                    CalendarExtraRoutes.saveBookingSettings(current),
                                )
                                saved.value = result
                                // The draft is rebuilt from the server's reply, so any values the
                                // server adjusted appear on screen after a save.
                                draft.value = BookingHours.draft(result)
                                // `confirmation` was read during composition, because
                                // `stringResource` cannot be called inside this coroutine.
                                note.value = confirmation
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (failure: StarlingsApiError) {
                                // On failure the draft is left as it was, so the user's unsaved
                                // edits survive and can be saved again.
                                loadError.value = failure.sentence
                            } finally {
                                // Runs on success, API failure, cancellation or any other
                                // exception, so the controls are always re-enabled.
                                saving.value = false
                            }
                        }
                    },
                )
                note.value?.let { text ->
                    Text(
                        text = text,
                        style = StarlingsType.footnote,
                        color = colors.secondary,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                loadError.value?.let { text ->
                    Text(
                        text = text,
                        style = StarlingsType.footnote,
                        color = colors.danger,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
        }
    }
}

/// Apply an edit to the draft, if it has loaded, and clear the note.
private inline fun change(
    draft: MutableState<BookingSettingsUpdate?>,
    note: MutableState<String?>,
    transform: (BookingSettingsUpdate) -> BookingSettingsUpdate,
) {
    // When nothing has loaded the draft stays null and `transform` never runs.
    draft.value = draft.value?.let(transform)
    // An edit wipes a stale confirmation — it no longer matches what is on screen.
    note.value = null
}

/**
 * Shows one weekday as an on/off toggle above a from/to pair of clock menus. Each change copies
 * `hours` with a single field replaced and passes it to `onChange`. Minutes are stored as `Long`
 * but the menus use `Int`, so they are converted in both directions. Turning a day off dims the
 * times and disables the menus but keeps their values. This row does not check that the start
 * comes before the end.
 */
@Composable
private fun DayRow(
    weekday: BookingHours.Weekday,
    hours: BookingDayHours,
    enabled: Boolean,
    onChange: (BookingDayHours) -> Unit,
) {
    val colors = Starlings.colors
    val name = weekday.label()
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        StarlingsToggle(
            label = name,
            on = hours.enabled,
            onChange = { onChange(hours.copy(enabled = it)) },
            enabled = enabled,
        )
        Row(
            modifier = Modifier.alpha(if (hours.enabled) 1f else 0.45f).padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The menus are enabled only when both the screen allows edits and this day is
            // switched on.
            ClockMenu(
                label = stringResource(R.string.booking_from, name),
                minute = hours.startMinute.toInt(),
                enabled = enabled && hours.enabled,
                onPick = { onChange(hours.copy(startMinute = it.toLong())) },
            )
            Text(
                stringResource(R.string.booking_to),
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
            ClockMenu(
                label = stringResource(R.string.booking_until, name),
                minute = hours.endMinute.toInt(),
                enabled = enabled && hours.enabled,
                onPick = { onChange(hours.copy(endMinute = it.toLong())) },
            )
        }
    }
}

/// A time picker offering a menu of the allowed minutes.
@Composable
private fun ClockMenu(
    label: String,
    minute: Int,
    enabled: Boolean,
    onPick: (Int) -> Unit,
) {
    val colors = Starlings.colors
    // Menu open state is local to each picker, so at most this one menu responds to its own tap.
    val open = remember { mutableStateOf(false) }
    Box {
        // `clearAndSetSemantics` replaces the text's own semantics. A screen reader hears the
        // label followed by the formatted time, as one button.
        Text(
            text = BookingHours.clock(minute),
            style = StarlingsType.body,
            color = colors.accent,
            modifier = Modifier
                .clickable(enabled = enabled, role = Role.Button) { open.value = true }
                .clearAndSetSemantics {
                    contentDescription = "$label, ${BookingHours.clock(minute)}"
                    role = Role.Button
                }
                .padding(horizontal = 8.dp, vertical = 6.dp),
        )
        // The menu lists each value in `clockMinutes` in order. Picking closes the menu before
        // reporting the choice, and dismissing reports nothing.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            BookingHours.clockMinutes.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(BookingHours.clock(choice)) },
                    onClick = {
                        open.value = false
                        onPick(choice)
                    },
                )
            }
        }
    }
}

/**
 * A numeric text field that keeps the user's raw text while reporting each parsable value upward.
 * `text` is what is shown; `lastSeen` is the last value this row knows the parent holds.
 */
@Composable
private fun NumberRow(
    label: String,
    value: Long,
    clamp: (Long) -> Long,
    enabled: Boolean,
    onChange: (Long) -> Unit,
) {
    val colors = Starlings.colors
    // Hold the text the user is typing so a half-entered value is not stomped, but
    // report it as soon as it parses.
    val text = remember { mutableStateOf(value.toString()) }
    val lastSeen = remember { mutableStateOf(value) }
    // A `value` that differs from `lastSeen` came from outside the field, for example after a save
    // or reload. The shown text is overwritten only in that case, so typing in progress is kept.
    if (value != lastSeen.value) {
        text.value = value.toString()
        lastSeen.value = value
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = StarlingsType.body,
            color = colors.primary,
            modifier = Modifier.weight(1f),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Typed input keeps only digits, up to four: "12a5" becomes "125" and "123456" becomes
        // "1234". An empty field parses to nothing, so clearing it leaves the draft unchanged.
        // When focus leaves, the text resets to the `value` from the last composition, so blank or
        // clamped text snaps back to the stored number.
        BasicTextField(
            value = text.value,
            onValueChange = { raw ->
                val digits = raw.filter(Char::isDigit).take(4)
                text.value = digits
                digits.toLongOrNull()?.let { parsed ->
                    lastSeen.value = clamp(parsed)
                    // `lastSeen` is set to the clamped value before reporting. When the clamped
                    // number returns as `value`, it matches `lastSeen` and does not count as an
                    // outside change that would overwrite the typed text.
                    onChange(parsed)
                }
            },
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = StarlingsType.body.copy(color = colors.primary, textAlign = TextAlign.End),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier
                .width(88.dp)
                .onFocusChanged { focus ->
                    if (!focus.isFocused) text.value = value.toString()
                }
                .semantics { contentDescription = label },
        )
    }
}

@Composable
private fun Divider() {
    // The 16dp start inset lines the divider up with the rows' horizontal padding.
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        thickness = 1.dp,
        color = Starlings.colors.border,
    )
}
