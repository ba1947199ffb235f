package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GoalEditorSheet(
    goals: List<Pair<String, String>>,
    initialGoalText: String,
    initialTargetDate: Long?,
    initialOwnerSubjectId: String?,
    onDismiss: () -> Unit,
    onSave: (goalText: String, targetDate: Long?, ownerSubjectId: String?) -> Unit,
) {
    val resources = LocalContext.current.resources
    val goalText = remember { mutableStateOf(initialGoalText) }
    // The date is held as a calendar day in the device zone; saving turns it back into that day's
    // local midnight, so any time of day in initialTargetDate is dropped.
    val targetDate = remember { mutableStateOf(initialTargetDate?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate()
    }) }
    // The picker is seeded from the raw initial millis and keeps its own selection, separate from
    // targetDate.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = initialTargetDate)
    val datePickerVisible = remember { mutableStateOf(false) }
    val owner = remember { mutableStateOf(initialOwnerSubjectId) }
    WorkSheet(
        title = resources.getString(R.string.work_edit_goal),
        dismissText = resources.getString(R.string.work_close),
        onDismiss = onDismiss,
        confirmText = resources.getString(R.string.work_save),
        confirmEnabled = goalEditorText(goalText).isNotBlank(),
        onConfirm = {
            val picked = goalEditorTargetDate(targetDate)
            val pickedMillis = picked?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
            onSave(goalEditorText(goalText), pickedMillis, goalEditorOwner(owner))
        },
    ) {
        WorkSection {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                StarlingsField(
                    value = goalEditorText(goalText),
                    onValueChange = { setGoalEditorText(goalText, it.replace('\n', ' ')) },
                    placeholder = resources.getString(
                        R.string.work_goal_prompt,
                        SubjectKindNames.mid(LocalKindNames.current.project.singular),
                    ),
                )
            }
        }
        WorkSection {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                StarlingsToggle(
                    label = resources.getString(R.string.work_target_date),
                    checked = goalEditorTargetDate(targetDate) != null,
                    onCheckedChange = { on ->
                        setGoalEditorTargetDate(
                            targetDate,
                            if (on) goalEditorTargetDate(targetDate) ?: LocalDate.now() else null,
                        )
                    },
                )
            }
            goalEditorTargetDate(targetDate)?.let { date ->
                WorkDivider()
                WorkLabeledRow(
                    label = resources.getString(R.string.work_by),
                    value = WorkFormat.day(date.atStartOfDay(ZoneId.systemDefault())
                        .toInstant().toEpochMilli()),
                    onClick = { setGoalEditorDatePickerVisible(datePickerVisible, true) },
                )
            }
        }
        // With no goals the owner picker is hidden, and the initial owner is saved unchanged.
        if (goals.isNotEmpty()) {
            WorkSection {
                MenuPicker(
                    caption = resources.getString(R.string.work_owner),
                    options = listOf(null to resources.getString(R.string.work_nobody_yet)) + goals,
                    selected = goalEditorOwner(owner),
                    onSelect = { setGoalEditorOwner(owner, it) },
                )
            }
        }
    }
    // The dialog sits outside the sheet's content, so it is not laid out inside a section.
    if (goalEditorDatePickerVisible(datePickerVisible)) {
        DateFieldDialog(
            state = datePickerState,
            onDismiss = { setGoalEditorDatePickerVisible(datePickerVisible, false) },
            onConfirm = {
                setGoalEditorTargetDate(targetDate, datePickerState.selectedDateMillis
                    ?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() })
                setGoalEditorDatePickerVisible(datePickerVisible, false)
            },
        )
    }
}

@Composable
private fun DecisionEditorSheet(
    goals: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onSave: (text: String, supersedesDecisionId: String?) -> Unit,
) {
    val resources = LocalContext.current.resources
    // A new decision always starts empty and supersedes nothing.
    val decisionText = remember { mutableStateOf("") }
    val supersedes = remember { mutableStateOf<String?>(null) }
    WorkSheet(
        title = resources.getString(R.string.work_record_decision),
        dismissText = resources.getString(R.string.work_close),
        onDismiss = onDismiss,
        confirmText = resources.getString(R.string.work_save),
        confirmEnabled = decisionEditorText(decisionText).isNotBlank(),
        onConfirm = { decisionEditorSave(onSave, decisionText, supersedes) },
    ) {
        decisionEditorContent(goals, resources, decisionText, supersedes, this)
    }
}
