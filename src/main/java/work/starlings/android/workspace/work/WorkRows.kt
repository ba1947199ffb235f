package work.starlings.android.workspace.work

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.ZoneId

import work.starlings.android.R
import work.starlings.android.WorkItems
import work.starlings.android.WorkSubjectRowSpec
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkMark
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkRow
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkSwipeRow
import work.starlings.android.workspace.home.HomeWorkText
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/** Icon for a work subject kind; any other kind falls back to a folder. */
fun subjectIcon(kind: CrmSubjectKind): ImageVector = when (kind) {
    CrmSubjectKind.PROJECT -> Icons.Filled.Folder
    CrmSubjectKind.LEAD -> Icons.Filled.Flag
    CrmSubjectKind.ORGANIZATION -> Icons.Filled.Business
    CrmSubjectKind.EVENT -> Icons.Filled.Campaign
    else -> Icons.Filled.Folder
}

/** A task row for Mine: a check mark, the task title, and meta with the
 *  due label, the subject title and the linked GitHub issue number. */
@Composable
fun MineTaskRow(item: MineItem.Task, now: Long, onLongClick: (() -> Unit)? = null, onOpen: () -> Unit) {
    val task = item.task
    val taskLabel = stringResource(R.string.work_task)
    val context = LocalContext.current
    // The due label is computed in the device's default time zone, so the same task can read
    // differently on devices set to different zones.
    val whenLabel = HomeWorkText.mineWhenLabel(context, WorkItems.mineWhen(item, now, ZoneId.systemDefault()))
    WorkRow(
        title = task.title,
        onClick = onOpen,
        onLongClick = onLongClick,
        mark = {
            Box(Modifier.semantics { contentDescription = taskLabel }) {
                // The enclosing Box gives the check mark the task label as its content
                // description.
                WorkMark(Icons.Filled.Check, 18.dp)
            }
        },
        meta = {
            WorkMeta(whenLabel, TaskDates.isOverdue(task.dueDate, now))
            task.subjectTitle?.let {
                // The separator is emitted only together with the subject title, so a task without
                // a subject has no trailing dot.
                WorkMeta("·")
                WorkMeta(it)
            }
            task.githubIssueNumber?.let {
                // The issue number is shown as "#n", for example "#42". Like the subject, it
                // brings its own leading separator.
                WorkMeta("·")
                WorkMeta("#$it")
            }
        },
    )
}

/** A row that swipes to reveal a Done action; Done is also exposed as a
 *  custom accessibility action.
 *
 *  [action] and [leadingIcon] are passed through to the swipe row. */
@Composable
fun SwipeDoneRow(
    doneLabel: String,
    onDone: () -> Unit,
    action: WorkRowAction? = null,
    leadingIcon: ImageVector? = null,
    content: @Composable () -> Unit,
) {
    // Keyed on the label and the callback, so the accessibility action is rebuilt only when either
    // changes. The lambda returns true to report the action as handled.
    val doneAction = remember(doneLabel, onDone) {
        CustomAccessibilityAction(doneLabel) { onDone(); true }
    }
    // Screen readers reach Done through a custom action instead of the swipe.
    Box(Modifier.semantics { customActions = listOf(doneAction) }) {
        // The swipe label and the accessibility action share doneLabel, so both paths announce the
        // same word and both call onDone.
        WorkSwipeRow(
            action = doneLabel,
            // The Done peek shows a check-circle.
            icon = Icons.Filled.CheckCircle,
            onCommit = onDone,
            leadingAction = action,
            leadingIcon = leadingIcon,
            content = { content() },
        )
    }
}

/** A GitHub issue row for Mine: a three-state glyph (open, not planned,
 *  completed) and "repo #n" meta with author, created date, owners,
 *  milestone and sub-issue progress. */
@Composable
fun MineIssueRow(wire: CrmIssueWire, onLongClick: (() -> Unit)? = null, onOpen: () -> Unit) {
    // Resources are read once from the composition's context and used to format the issue meta
    // strings below.
    val resources = LocalContext.current.resources
    // Every state other than OPEN, including any added later, takes one of the closed glyphs.
    val open = wire.state == CrmIssueState.OPEN
    WorkRow(
        title = wire.title,
        onClick = onOpen,
        onLongClick = onLongClick,
        mark = {
            WorkMark(
                when {
                    // The open check comes first, so stateReason is ignored for open issues. Any
                    // state other than OPEN counts as closed.
                    open -> Icons.Filled.RadioButtonChecked
                    // Closed as not planned shows a block; other closed
                    // issues show a check.
                    wire.stateReason == "not_planned" -> Icons.Filled.Block
                    else -> Icons.Filled.CheckCircle
                },
                18.dp,
            )
        },
        meta = {
            // "repo #n · by author · date · owners · milestone · sub-done".
            val parts = mutableListOf("${wire.repo} #${wire.number}")
            // Omitted when no author login is known.
            wire.author?.login?.let { parts += resources.getString(R.string.work_issue_by, it) }
            // Created date; no date is shown when it is missing or unparsable.
            val created = TaskDates.parse(wire.createdAt)
            if (created != null) parts += WorkFormat.day(created)
            // Assignee logins, else the single assignee login when known.
            val owners = wire.assignees?.map { it.login }?.takeIf { it.isNotEmpty() }
                ?: listOfNotNull(wire.assigneeLogin)
            if (owners.isNotEmpty()) parts +=
                resources.getString(R.string.work_issue_owners, owners.joinToString(", "))
            wire.milestone?.let { parts += it }
            // Sub-issue progress as completed of total.
            wire.subIssues?.let { parts += resources.getString(
                R.string.work_issue_sub_done, it.completed.toInt(), it.total.toInt()) }
            WorkMeta(parts.joinToString(" · "))
        },
    )
}

/** Work subject row: a per-kind icon, the display title and [detail].
 *  Title weight, ink, star badge, unread dot and the accessibility label
 *  come from WorkSubjectRowSpec; a selected row is tinted. */
@Composable
fun SubjectRow(
    wire: CrmSubjectWire,
    state: ResolvedSubjectState,
    detail: String,
    hasUnread: Boolean,
    selected: Boolean = false,
    menu: List<WorkRowAction> = emptyList(),
    onOpen: () -> Unit,
) {
    // The row is wrapped in a menu built from [menu].
    WorkRowMenu(menu) { menuButton ->
        val title = WorkFormat.displayTitle(wire)
        // The spec decides weight, ink, star badge, trailing dot and accessibility label, and the
        // row below only maps its enums onto widget parameters.
        val spec = WorkSubjectRowSpec.of(
            title = title,
            hasUnread = hasUnread,
            isStarred = state.starred,
            isMuted = state.muted,
            isSubdued = false,
        )
        WorkSidebarRow(
            icon = subjectIcon(wire.kind),
            name = title,
            label = detail,
            onClick = onOpen,
            modifier = if (selected) Modifier.background(Starlings.colors.selected) else Modifier,
            titleWeight = when (spec.weight) {
                // This `when` covers every Weight value with no else branch, so a new value fails
                // to compile until it is mapped here.
                WorkSubjectRowSpec.Weight.SEMIBOLD -> FontWeight.SemiBold
                WorkSubjectRowSpec.Weight.MEDIUM -> FontWeight.Medium
                WorkSubjectRowSpec.Weight.REGULAR -> FontWeight.Normal
            },
            secondaryInk = spec.ink == WorkSubjectRowSpec.Ink.SECONDARY,
            showsStarBadge = spec.showsStarBadge,
            showsTrailingDot = spec.trailing == WorkSubjectRowSpec.Trailing.UNREAD_DOT,
            contentDescription = spec.accessibilityLabel
                // Only a label that differs from the title is announced,
                // followed by the detail.
                ?.takeIf { it != title }
                ?.let { "$it, $detail" },
            menuButton = menuButton,
        )
    }
}
