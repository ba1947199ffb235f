package work.starlings.android.workspace.work

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueUpdateStateReason
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubIssue

/**
 * Label picker row of the issue screen. Choosing labels writes them back to the issue.
 */
@Composable
private fun IssueLabelsRow(
    current: CrmIssueWire,
    resources: Resources,
    store: WorkStore,
    issue: CrmIssueWire,
    repoFullName: String,
    detailState: MutableState<CrmIssueDetailWire?>,
    busyState: MutableState<Boolean>,
    facetsState: MutableState<IssueFacets>,
    commentState: MutableState<String>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
) {
    val facets = facetsValue(facetsState)
    // The menu is disabled while busy. A choice sends the whole selected list as labels on an
    // update built from issue.
    LabelsMenuRow(
        facets,
        current.labels,
        !busyValue(busyState),
        if (current.labels.isEmpty()) {
            resources.getString(work.starlings.android.R.string.work_none)
        } else {
            resources.getString(work.starlings.android.R.string.work_n_chosen, current.labels.size)
        },
    ) { selected ->
        writeIssue(
            scope = scope,
            busyState = busyState,
            store = store,
            detailState = detailState,
            commentState = commentState,
            messageState = messageState,
            update = baseUpdate(issue, repoFullName).copy(labels = selected),
        )
    }
}

private fun openSubIssue(context: Context, subIssue: CrmSubIssue) {
    openUrl(context, subIssue.url)
}

@Composable
private fun ColumnScope.IssueActions(
    open: Boolean,
    context: Context,
    store: WorkStore,
    issue: CrmIssueWire,
    repoFullName: String,
    detailState: MutableState<CrmIssueDetailWire?>,
    busyState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    commentState: MutableState<String>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
    palette: StarlingsPalette,
) {
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
        StarlingsField(
            value = textValue(commentState),
            onValueChange = { setText(commentState, it) },
            label = stringResource(work.starlings.android.R.string.work_write_comment),
            singleLine = false,
            maxLines = 6,
            minHeight = 40.dp,
        )
        // Sending needs a non-blank comment and no write in flight. Whitespace alone never enables
        // the button, and a second tap cannot start while busy.
        val ready = textValue(commentState).isNotBlank() && !busyValue(busyState)
        val commentLabel = stringResource(work.starlings.android.R.string.work_comment)
        // Send button drawn over the end of the comment field.
        Box(
            modifier = Modifier.align(androidx.compose.ui.Alignment.CenterEnd).padding(end = 6.dp).size(36.dp)
                .clickable(enabled = ready, role = Role.Button) {
                    // The text is read again at click time and trimmed, so leading and trailing
                    // whitespace is never sent.
                    writeIssue(
                        scope = scope,
                        busyState = busyState,
                        store = store,
                        detailState = detailState,
                        commentState = commentState,
                        messageState = messageState,
                        update = baseUpdate(issue, repoFullName).copy(comment = textValue(commentState).trim()),
                    )
                }
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the role that clickable added, so it is set again
                    // here. The label must come from this block because the icon's own description
                    // is null.
                    contentDescription = commentLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // The tint follows ready, so the accent colour appears only when a tap would send.
            Icon(
                Icons.Filled.ArrowUpward,
                contentDescription = null,
                tint = if (ready) palette.accent else palette.secondary,
            )
        }
    }
    WorkDivider()
    // The title and closeOrReopen both take open, so the action always flips the shown state.
    WorkActionRow(
        title = if (open) {
            stringResource(work.starlings.android.R.string.work_close_issue)
        } else {
            stringResource(work.starlings.android.R.string.work_reopen_issue)
        },
        onClick = {
            closeOrReopen(
                open,
                issue,
                repoFullName,
                scope,
                busyState,
                store,
                detailState,
                commentState,
                messageState,
            )
        },
        enabled = !busyValue(busyState),
    )
    // Only an open issue offers closing as not planned. This writes CLOSED with reason NOT_PLANNED
    // in one update.
    if (open) {
        WorkDivider()
        WorkActionRow(
            title = stringResource(work.starlings.android.R.string.work_close_not_planned),
            onClick = {
                writeIssue(
                    scope = scope,
                    busyState = busyState,
                    store = store,
                    detailState = detailState,
                    commentState = commentState,
                    messageState = messageState,
                    update = baseUpdate(issue, repoFullName).copy(
                        state = CrmIssueState.CLOSED,
                        stateReason = CrmIssueUpdateStateReason.NOT_PLANNED,
                    ),
                )
            },
            enabled = !busyValue(busyState),
        )
    }
    WorkDivider()
    // Editing needs the loaded detail as well as no write in flight, so it stays disabled until
    // detailState is filled.
    WorkActionRow(
        title = stringResource(work.starlings.android.R.string.work_edit_issue),
        onClick = { setEditing(editingState, true) },
        enabled = !busyValue(busyState) && detailValue(detailState) != null,
    )
    WorkDivider()
    // This row has no enabled condition, so it stays usable while a write is busy.
    WorkActionRow(
        title = stringResource(work.starlings.android.R.string.work_open_in_github),
        onClick = { openGithub(context, issue) },
        trailing = true,
    )
}
