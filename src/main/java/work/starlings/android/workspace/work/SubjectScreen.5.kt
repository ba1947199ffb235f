package work.starlings.android.workspace.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkMeta
import work.starlings.contracts.CrmTaskWire

@Composable
private fun SubjectTaskRow(
    task: CrmTaskWire,
    now: Long,
    onOpen: () -> Unit,
    onComplete: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // Read here because the semantics block below is not composable and cannot read LocalContext
    // itself.
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    work.starlings.android.ui.WorkRow(
        title = task.title,
        onClick = onOpen,
        onLongClick = onLongClick,
        leading = {
            // The circle completes the task; its semantics replace the glyph's.
            Box(
                modifier =
                    Modifier
                        .size(24.dp)
                        .clickable(role = Role.Button, onClick = onComplete)
                        .clearAndSetSemantics {
                            // clearAndSetSemantics drops what clickable set, so the label and role
                            // are set again; the title makes each row's button distinct to screen
                            // readers.
                            contentDescription = resources.getString(R.string.work_complete_task, task.title)
                            // Without this, the box would lose the button role clickable gave it.
                            role = Role.Button
                        },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Circle,
                    contentDescription = null,
                    tint = colors.secondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        },
        meta = {
            TaskDates.parse(task.dueDate)?.let {
                // Date and its separator appear only when the due date parses, so no leading dot
                // is left.
                WorkMeta(WorkFormat.day(it), overdue = TaskDates.isOverdue(task.dueDate, now))
                WorkMeta("·")
            }
            WorkMeta(WorkFormat.status(resources, TaskStatus.of(task.status)))
            WorkMeta("·")
            // The assignee's name, else the responsible side; then the issue number, if any.
            WorkMeta(
                task.assigneeName
                    ?: WorkFormat.side(resources, TaskSide.of(task.responsibleParty)),
            )
            task.githubIssueNumber?.let {
                // Separator sits inside the check so a row without an issue number has no trailing
                // dot.
                WorkMeta("·")
                WorkMeta("#$it")
            }
        },
    )
}
