package work.starlings.android.workspace.work

import android.content.res.Resources
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.contracts.CrmIssueCreate

private fun titleOf(state: MutableState<String>): String = state.value

private fun detailsOf(state: MutableState<String>): String = state.value

private fun isWorking(state: MutableState<Boolean>): Boolean = state.value

private fun setWorking(state: MutableState<Boolean>, working: Boolean) {
    state.value = working
}

private fun errorOf(state: MutableState<String?>): String? = state.value

private fun facetsOf(state: MutableState<IssueFacets>): IssueFacets = state.value

private fun labelsOf(state: MutableState<List<String>>): List<String> = state.value

private fun assigneesOf(state: MutableState<List<String>>): List<String> = state.value

private fun milestoneOf(state: MutableState<Long?>): Long? = state.value

private fun isFacetsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFacetsOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isNewIssueOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setNewIssueOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/** Handles the picker result. A null picker result is a cancel. */
private fun onIssuePicked(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    store: WorkStore,
    attachments: MutableState<List<String>>,
    attachmentNames: MutableState<List<String>>,
    status: MutableState<String?>,
    uri: Uri?,
) {
    // Nothing is launched, so a cancelled pick leaves the attachments and status untouched.
    if (uri == null) return
    scope.launch { attachPicked(context, uri, store, attachments, attachmentNames, status) }
}

/**
 * Files the issue for the subject. The title is trimmed, but the details are sent untrimmed and
 * only when non-empty. A whitespace-only description is still sent.
 */
private fun fileNewIssue(
    scope: kotlinx.coroutines.CoroutineScope,
    working: MutableState<Boolean>,
    title: MutableState<String>,
    store: WorkStore,
    subject: SubjectRef,
    onFiled: () -> Unit,
    details: MutableState<String>,
    labels: MutableState<List<String>>,
    assignees: MutableState<List<String>>,
    milestone: MutableState<Long?>,
    error: MutableState<String?>,
) {
    // Ignores taps while a request is in flight and refuses blank titles. The flag is set before
    // launching, so a second tap in the same frame returns here.
    if (isWorking(working) || titleOf(title).isBlank()) return
    setWorking(working, true)
    scope.launch {
        try {
            store.client.call(
                WorkExtraRoutes.createIssue(
                    CrmIssueCreate(
                        subjectId = subject.id,
                        title = titleOf(title).trim(),
                        description = detailsOf(details).takeIf { it.isNotEmpty() },
                        // Empty lists are sent as null.
                        labels = labelsOf(labels).takeIf { it.isNotEmpty() },
                        assignees = assigneesOf(assignees).takeIf { it.isNotEmpty() },
                        milestoneId = milestoneOf(milestone),
                    ),
                ),
            )
            // Only reached when the call returns without throwing.
            onFiled()
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation propagates instead of showing up as an error
            // message.
            if (e is CancellationException) throw e
            setErrorMessage(error, e.workMessage())
        } finally {
            // Runs on success, failure and cancellation, so the sheet never stays stuck in the
            // working state.
            setWorking(working, false)
        }
    }
}

@Composable
private fun ColumnScope.newIssueSheetContent(
    resources: Resources,
    store: WorkStore,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    title: MutableState<String>,
    details: MutableState<String>,
    working: MutableState<Boolean>,
    labels: MutableState<List<String>>,
    palette: StarlingsPalette,
    facets: MutableState<IssueFacets>,
    assignees: MutableState<List<String>>,
    milestone: MutableState<Long?>,
    labelQuery: MutableState<String>,
    assigneeQuery: MutableState<String>,
    error: MutableState<String?>,
) {
    WorkSection(
        footer = SubjectKindNames.mid(store.kindNames.project.singular).let {
            // The footer string is formatted with the project kind's singular name, after passing
            // it through SubjectKindNames.mid.
            resources.getString(work.starlings.android.R.string.work_new_issue_footer, it)
        },
    ) {
        newIssueSheetFooter(launcher, resources, title, details, working, labels, palette)
    }
    // The assignee section is hidden entirely when there are no facets to choose from.
    if (!facetsOf(facets).isEmpty) {
        WorkSection(header = { WorkHeaderTitle(resources.getString(work.starlings.android.R.string.work_give_it_to_somebody)) }) {
            newIssueSheetAssigneeSection(resources, facets, assignees, milestone, labelQuery, assigneeQuery)
        }
    }
    // Shown only while an error message is set.
    errorOf(error)?.let { message -> WorkSection { WorkErrorNotice(message) } }
    // The spinner follows the same flag that blocks resubmission.
    if (isWorking(working)) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(20.dp), color = palette.secondary, strokeWidth = 2.dp)
        }
    }
}
