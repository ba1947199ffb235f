/*
 * Edits a task in a sheet. A local draft is seeded from the initial task with the signed-in member
 * preselected, every row writes a changed copy back into it, Save passes it to onSave and Cancel
 * calls onDismiss. The goal row offers only what Goals.offered returns for today, and the due day
 * is chosen in a date dialog kept in UTC.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmTeamMember

/**
 * The task sheet over a [TaskDraft]: title, notes, status, side, assignee (team side only), due
 * day and goal, under the subject it belongs to. A new team task preselects the signed-in member.
 * Save hands the draft back; it is enabled once the title is not blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TaskEditor(
    initial: TaskDraft,
    team: List<CrmTeamMember>,
    teamError: String?,
    subjectLabel: String,
    selfEmail: String?,
    onDismiss: () -> Unit,
    goals: List<CrmGoal> = emptyList(),
    onSave: (TaskDraft) -> Unit,
) {
    val r = LocalContext.current.resources
    val colors = Starlings.colors
    // Keyed on initial, so a different initial task replaces the draft and drops unsaved edits.
    var draft by remember(initial) { mutableStateOf(initial.preselectingSelf(team, selfEmail)) }
    // The team can arrive after the sheet opens; a new, unassigned team task then picks the member.
    LaunchedEffect(team) { draft = draft.preselectingSelf(team, selfEmail) }
    // Opens the date dialog; the due row's second choice sets it.
    var pickingDay by remember { mutableStateOf(false) }
    // One label for the empty choice, shared by the due and goal rows.
    val none = r.getString(R.string.work_none)

    // A draft with no id is new, and Save follows the draft's canSave.
    WorkSheet(
        title = r.getString(if (initial.id == null) R.string.work_new_task else R.string.work_edit_task),
        cancelLabel = r.getString(R.string.work_cancel),
        onCancel = onDismiss,
        doneLabel = r.getString(R.string.work_save),
        doneEnabled = draft.canSave,
        onDone = { onSave(draft) },
    ) {
        WorkSection {
            // Each keystroke stores a copy of the draft with the new title.
            StarlingsField(
                draft.title,
                { draft = draft.copy(title = it) },
                r.getString(R.string.work_task_title),
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            WorkDivider()
            StarlingsField(
                draft.notes,
                { draft = draft.copy(notes = it) },
                r.getString(R.string.work_notes_optional),
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                minLines = 3,
            )
        }
        WorkSection {
            WorkLabeledRow(r.getString(R.string.work_where), subjectLabel)
            WorkDivider()
            // Only the editable statuses are offered, each checked when it matches the draft.
            ChoiceMenuRow(
                r.getString(R.string.work_status),
                WorkFormat.status(r, draft.status),
                TaskStatus.editable.map { MenuChoice(WorkFormat.status(r, it), it == draft.status, run = { draft = draft.copy(status = it) }) },
            )
            WorkDivider()
            // Choosing a side goes through withSide rather than a plain copy. The menu uses the
            // sideMenu labels, while the row shows the side label.
            ChoiceMenuRow(
                r.getString(R.string.work_side),
                WorkFormat.side(r, draft.side),
                TaskSide.entries.map { MenuChoice(WorkFormat.sideMenu(r, it), it == draft.side, run = { draft = draft.withSide(it) }) },
            )
            // Only a team task is assigned to someone.
            if (draft.side == TaskSide.TEAM) {
                WorkDivider()
                // The row shows the assigned member's name, or Nobody when the id is not in the
                // team list. Nobody comes first, and the menu is disabled while the team list is
                // empty.
                ChoiceMenuRow(
                    r.getString(R.string.work_assignee),
                    team.firstOrNull { it.id == draft.assignedTo }?.name ?: r.getString(R.string.work_nobody),
                    listOf(MenuChoice(r.getString(R.string.work_nobody), draft.assignedTo == null, run = { draft = draft.copy(assignedTo = null) })) +
                        team.map { member -> MenuChoice(member.name, member.id == draft.assignedTo, run = { draft = draft.copy(assignedTo = member.id) }) },
                    enabled = team.isNotEmpty(),
                )
            }
            WorkDivider()
            // The due row shows a medium localized date; None clears it, and the second choice
            // opens the picker without changing the date yet.
            ChoiceMenuRow(
                r.getString(R.string.work_due_date),
                draft.due?.let { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(it) } ?: none,
                listOf(
                    MenuChoice(none, draft.due == null, run = { draft = draft.copy(due = null) }),
                    MenuChoice(r.getString(R.string.work_due_date) + "…", draft.due != null, run = { pickingDay = true }),
                ),
            )
            // Goals belong to projects; the list offers the live ones and the task's own.
            val offered = Goals.offered(goals, draft.goalId, LocalDate.now())
            // The goal row is hidden when nothing is offered, and shows None when the draft's goal
            // is not among the offered goals.
            if (offered.isNotEmpty()) {
                WorkDivider()
                ChoiceMenuRow(
                    r.getString(R.string.work_goal),
                    offered.firstOrNull { it.id == draft.goalId }?.title ?: none,
                    listOf(MenuChoice(none, draft.goalId == null, run = { draft = draft.copy(goalId = null) })) +
                        offered.map { goal -> MenuChoice(goal.title, goal.id == draft.goalId, run = { draft = draft.copy(goalId = goal.id) }) },
                )
            }
        }
        // Team loading errors show under the sections.
        teamError?.let { WorkNote(it) }
    }

    if (pickingDay) {
        // The picker works in UTC-midnight millis; reading back at UTC keeps the picked day.
        val state = rememberDatePickerState(draft.due?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
        // Done copies the selection only when there is one, so confirming with nothing selected
        // keeps the current due day; both buttons close the dialog.
        DatePickerDialog(
            onDismissRequest = { pickingDay = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { draft = draft.copy(due = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                    pickingDay = false
                }) { Text(r.getString(R.string.work_done), color = colors.primary) }
            },
            dismissButton = {
                TextButton(onClick = { pickingDay = false }) { Text(r.getString(R.string.work_cancel), color = colors.primary) }
            },
        ) { DatePicker(state) }
    }
}
