package work.starlings.android.workspace.work

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkSheet

/**
 * The new-issue sheet for the open subject.
 */
@Composable
fun NewIssueSheet(
    store: WorkStore,
    subject: SubjectRef,
    onDismiss: () -> Unit,
    onFiled: () -> Unit,
) {
    val context = LocalContext.current
    val r = context.resources
    val c = Starlings.colors
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val facets = remember { mutableStateOf(IssueFacets.NONE) }
    val labels = remember { mutableStateOf<List<String>>(emptyList()) }
    val assignees = remember { mutableStateOf<List<String>>(emptyList()) }
    val milestoneId = remember { mutableStateOf<Long?>(null) }
    val pickerOpen = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }

    // Keyed on subject.id, so the facets reload when the subject changes, and a load still running
    // for the previous subject is cancelled.
    LaunchedEffect(subject.id) { setFacets(facets, store.primaryFacets(subject.id)) }
    // OpenDocument delivers a null uri when the user leaves the system picker without choosing a
    // file, so the callback must accept null.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> onFilePicked(scope, context, store, error, uploading, details, uri) }

    // Filing needs a non-blank title and is disabled while a request is in flight, so a second tap
    // cannot file the same issue twice.
    WorkSheet(
        title = r.getString(R.string.work_new_issue),
        closeDescription = r.getString(R.string.work_close),
        onDismiss = onDismiss,
        actionLabel = r.getString(R.string.work_file),
        actionEnabled = issueTitle(title).isNotBlank() && !isWorking(working),
        onAction = {
            fileIssue(scope, working, title, store, subject, onFiled, details, labels, assignees, milestoneId, error)
        },
    ) {
        SheetField(title, stringResource(R.string.work_title), singleLine = true)
        SheetField(details, stringResource(R.string.work_details), lines = 4)
        // Toggling checks membership first, so a label is added at most once and a second tap
        // removes it.
        SubjectCheckList(
            label = stringResource(R.string.work_labels),
            emptyLabel = stringResource(R.string.work_no_labels),
            subjects = issueFacets(facets).labels,
            attached = chosenLabels(labels),
            onToggle = { name ->
                labels.value = if (name in chosenLabels(labels)) chosenLabels(labels) - name else chosenLabels(labels) + name
            },
        )
        AssigneeRow(
            label = stringResource(R.string.work_assignees),
            emptyLabel = stringResource(R.string.work_no_assignees),
            users = issueFacets(facets).assignees,
            chosen = chosenAssignees(assignees),
            onAdd = { setAssigneePickerOpen(pickerOpen, true) },
            onRemove = { login -> setChosenAssignees(assignees, chosenAssignees(assignees) - login) },
        )
        if (uploading.value) {
            Text(r.getString(R.string.work_attachment_uploading), style = Starlings.type.body, color = c.textSecondary)
        }
        OutlinedButton(
            onClick = { picker.launch(arrayOf("*/*")) },
            enabled = !uploading.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(r.getString(R.string.work_add_attachment), style = Starlings.type.bodyEmphasized)
        }
        // The footer's attachment tokens are read from the details text, so removing one edits
        // that text and the footer follows.
        AttachmentsFooter(tokens = attachmentTokens(details.value), onRemove = { token ->
            details.value = withoutAttachment(details.value, token)
        })
        MilestoneRow(
            label = stringResource(R.string.work_milestone),
            emptyLabel = stringResource(R.string.work_no_milestone),
            milestones = issueFacets(facets).milestones,
            chosen = chosenMilestone(milestoneId),
            onPick = { milestoneId.value = it },
        )
        SheetError(message = error.value)
    }

    // The assignee picker is its own sheet, opened over the form.
    if (isAssigneePickerOpen(pickerOpen)) {
        // The picked list replaces the chosen assignees rather than merging with them.
        AssigneePickerSheet(
            collaborators = issueFacets(facets).assignees,
            chosen = chosenAssignees(assignees),
            onDone = { picked ->
                setAssigneePickerOpen(pickerOpen, false)
                setChosenAssignees(assignees, picked)
            },
        )
    }
}
