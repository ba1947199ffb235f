package work.starlings.android.workspace.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkSheet

// Sheet for adding a goal: a name, an optional target date and an optional linked source.
@Composable
private fun GoalEditorSheet(
    targetOptions: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onSave: (String, LocalDate?, String?) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    var title by remember { mutableStateOf("") }
    var targetDate by remember { mutableStateOf<LocalDate?>(null) }
    var sourceEventId by remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }

    val sheetTitle = resources.getString(R.string.work_new_goal)
    val sheetClose = resources.getString(R.string.work_close)
    val sheetSave = resources.getString(R.string.work_save)
    // A blank or whitespace-only name keeps Save disabled.
    val canSave = title.isNotBlank()
    // The lambda reads the state-backed title, date and source when it runs, not when it is
    // created. It is only rebuilt when onSave changes.
    val save = remember(onSave) { { onSave(title, targetDate, sourceEventId) } }

    WorkSheet(
        title = sheetTitle,
        closeContentDescription = sheetClose,
        onClose = onDismiss,
        primaryActionLabel = sheetSave,
        primaryActionEnabled = canSave,
        onPrimaryAction = save,
    ) {
        Fields(resources) {
            Field(resources.getString(R.string.work_name), "", action = {}) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10))) {
                    Row(Modifier.clickable { showDatePicker = true }.padding(vertical = 9.dp, horizontal = 14.dp)) {
                        Text(
                            if (targetDate != null) "\"$title\" by ${targetDate!!.format(DEADLINE_FORMAT)}"
                            else title.ifBlank { "…" },
                            fontSize = 15.sp, color = colors.ink, fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
            DatePickerField(resources.getString(R.string.work_target_date_optional), targetDate) { targetDate = it }
            // "None" stands for no link and maps to a null id. Options are matched by label, so
            // when two sources share a label the first id wins. An id missing from targetOptions
            // shows as "None".
            DropdownField(
                label = resources.getString(R.string.work_link_source),
                value = sourceEventId?.let { id -> targetOptions.firstOrNull { it.first == id }?.second } ?: "None",
                options = listOf("None") + targetOptions.map { it.second },
                onSelect = { chosen ->
                    sourceEventId = if (chosen == "None") null
                        else targetOptions.firstOrNull { it.second == chosen }?.first
                },
                activeValue = null,
            )
        }
    }

    // The picker state is created here, so each opening starts from the current target date.
    if (showDatePicker) {
        // The picker works in UTC epoch millis, so the date is taken at UTC midnight. A local zone
        // could shift it by one day. With no target yet, it opens on today.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis =
                (targetDate ?: LocalDate.now()).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // If nothing is selected when confirming, the earlier target date stays. The picked millis
        // are read back in UTC to match how they were written.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        targetDate = java.time.Instant.ofEpochMilli(millis)
                            .atZone(java.time.ZoneOffset.UTC).toLocalDate()
                    }
                    showDatePicker = false
                }) { Text(stringResource(R.string.work_done), color = colors.primary) }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text(stringResource(R.string.work_cancel), color = colors.primary) } },
        ) { DatePicker(state = pickerState) }
    }
}
