package work.starlings.android.workspace.work

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.R
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.contracts.CrmIssueDetailWire
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubIssue
import work.starlings.contracts.Patch

// Work section of the issue screen: the rows for state, assignees, labels,
// milestone, type, sub-issues and closing date.
@Composable
private fun ColumnScope.issueWorkSection(
    resources: Resources,
    wire: CrmIssueWire,
    scope: CoroutineScope,
    state: MutableState<CrmIssueDetailWire?>,
    store: WorkStore,
    baseWire: CrmIssueWire,
    sessionKey: String,
    facetsState: MutableState<IssueFacets>,
    disabledState: MutableState<Boolean>,
    pickerOpenState: MutableState<Boolean>,
    dirtyState: MutableState<*>,
    busyState: MutableState<*>,
    palette: StarlingsPalette,
    context: Context,
) {
    WorkLabeledRow(resources.getString(R.string.work_state), issueStateSummary(resources, wire))
    val owners = IssueThread.owners(wire)
    // Assignees are editable only when the facets offer any.
    if (facetsOf(facetsState).assignees.isNotEmpty()) {
        WorkDivider()
        Box(
            modifier = Modifier.alpha(if (disabledOf(disabledState)) 0.45f else 1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The alpha only dims the row and leaves it clickable, so the click handler checks the
            // disabled flag again before opening the picker.
            WorkLabeledRow(
                resources.getString(R.string.work_assignees),
                owners.takeIf { it.isNotEmpty() }?.joinToString(", ")
                    ?: resources.getString(R.string.work_nobody),
                onClick = { if (!disabledOf(disabledState)) setPickerOpen(pickerOpenState, true) },
            )
        }
    } else if (owners.isNotEmpty()) {
        WorkDivider()
        WorkLabeledRow(resources.getString(R.string.work_assignees), owners.joinToString(", "))
    }
    val labels = IssueLabels.drawable(wire)
    if (facetsOf(facetsState).labels.isNotEmpty()) {
        WorkDivider()
        LabelsBlock(
            title = resources.getString(R.string.work_labels),
            labels = labels,
            picker = {
                labelsContent(
                    wire, resources, scope, state, store, baseWire, sessionKey,
                    facetsState, disabledState, dirtyState, busyState,
                )
            },
        )
    } else if (labels.isNotEmpty()) {
        WorkDivider()
        LabelsBlock(resources.getString(R.string.work_labels), labels)
    }
    val milestone = milestoneSummary(resources, wire)
    if (facetsOf(facetsState).milestones.isNotEmpty()) {
        WorkDivider()
        MilestoneMenuRow(
            facets = facetsOf(facetsState),
            current = wire.milestoneDetail?.number,
            editable = !disabledOf(disabledState),
            summary = milestone ?: resources.getString(R.string.work_none),
            noneLabel = resources.getString(R.string.work_none),
            onChange = { number ->
                writeUpdate(
                    scope, disabledState, store, state, dirtyState, busyState,
                    baseUpdate(baseWire, sessionKey)
                        .copy(milestone = if (number != null) Patch.Value(number) else Patch.Null),
                )
            },
        )
    } else if (milestone != null) {
        WorkDivider()
        WorkLabeledRow(resources.getString(R.string.work_milestone), milestone)
    }
    wire.issueType?.let {
        WorkDivider()
        WorkLabeledRow(resources.getString(R.string.work_issue_type), it)
    }
    // Sub-issues come from the loaded detail, not from the wire, so this list stays empty until a
    // detail is in the state.
    val subIssues: List<CrmSubIssue> = detailOf(state)?.subIssueList.orEmpty()
    if (subIssues.isNotEmpty()) {
        WorkDivider()
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Any state other than OPEN counts as closed, so three sub-issues with one OPEN
            // produce a caption of 2 of 3.
            val closedCount = subIssues.count { it.state != CrmIssueState.OPEN }
            Text(
                text = resources.getString(R.string.work_sub_issues_named, closedCount, subIssues.size),
                color = palette.secondary,
                style = StarlingsType.caption,
            )
            for (child in subIssues) {
                val open = child.state == CrmIssueState.OPEN
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            role = Role.Button,
                            onClick = { openSubIssue(context, child) },
                        )
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (open) Icons.Filled.RadioButtonChecked else Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = palette.secondary,
                    )
                    Text(
                        text = "#${child.number}  ${child.title}",
                        color = if (open) palette.primary else palette.secondary,
                        maxLines = 1,
                        style = StarlingsType.caption,
                    )
                }
            }
        }
    } else {
        // The summary counts from the wire are a fallback, used only when no loaded detail
        // supplies a non-empty sub-issue list.
        wire.subIssues?.let {
            WorkDivider()
            WorkLabeledRow(
                resources.getString(R.string.work_sub_issues),
                resources.getString(R.string.work_sub_issues_done, it.completed.toInt(), it.total.toInt()),
            )
        }
    }
    // The closed row is skipped when closedAt is absent or fails to parse.
    TaskDates.parse(wire.closedAt)?.let {
        WorkDivider()
        WorkLabeledRow(resources.getString(R.string.work_closed), WorkFormat.dateTime(it))
    }
}
