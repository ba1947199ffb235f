/*
 * Shows a modal date picker opened at a given day and returns the confirmed day. The picker works
 * in epoch milliseconds, so the day goes in as UTC midnight and comes back out through UTC, which
 * keeps the same calendar day whatever the device's time zone.
 */
package work.starlings.android.core.ui

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import work.starlings.android.R
import work.starlings.android.ui.Starlings

/** A day picker in a dialog, opened at [date]; the picker works in UTC days. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CoreDayDialog(date: LocalDate, onDismiss: () -> Unit, onPick: (LocalDate) -> Unit) {
    val colors = Starlings.colors
    // Seeding at UTC midnight matches the UTC conversion on confirm; seeding at local midnight
    // would read back as a different day in zones away from UTC.
    val state = rememberDatePickerState(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    // Confirming with no selection returns the opening day unchanged.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val picked = state.selectedDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                onPick(picked ?: date)
            }) { Text(stringResource(R.string.done), color = colors.primary) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_cancel), color = colors.primary) } },
    ) { DatePicker(state) }
}
