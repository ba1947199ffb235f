package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.workspace.team.SubjectTalk
import work.starlings.android.workspace.team.TeamStore
import work.starlings.android.workspace.team.ThreadAddress
import work.starlings.android.workspace.team.ThreadFocus
import work.starlings.android.workspace.team.ThreadStore
import work.starlings.contracts.CrmIssueWire

/** The subject's Talk pane; shows nothing until there is a team store. */
@Composable
private fun subjectTalkBox(
    address: ThreadAddress,
    store: TeamStore?,
    workStore: WorkStore,
    threadStore: ThreadStore?,
    textState: androidx.compose.runtime.MutableState<String>,
    doors: work.starlings.android.workspace.team.ThreadRefDoors,
    focusState: androidx.compose.runtime.MutableState<ThreadFocus?>,
    modifier: Modifier,
) {
    // Returning before the Box means the pane takes no layout space while there is no team store.
    val teamStore = store ?: return
    Box(modifier) {
        SubjectTalk(
            address = address,
            plasma = workStore.owner,
            store = teamStore,
            threadStore = threadStore,
            onDraftChange = { setText(textState, it) },
            doors = doors,
            focus = readFocus(focusState),
            onClearFocus = { setFocus(focusState, null) },
        )
    }
}

/** The subject's Overview pane. Asking for tasks opens a fresh task draft and asking for issues
 *  raises the issue flag before the pane is switched. */
@Composable
private fun subjectOverviewBody(
    store: WorkStore,
    overview: SubjectOverviewState,
    tasks: SubjectTasksState,
    issues: SubjectIssuesState,
    history: SubjectHistoryState,
    paneState: androidx.compose.runtime.MutableState<SubjectPane>,
    onTaskAction: (work.starlings.contracts.CrmTaskWire, SubjectRef) -> Unit,
    ref: SubjectRef,
    onIssuePicked: (work.starlings.contracts.CrmIssueWire) -> Unit,
    onTaskOpened: (work.starlings.contracts.CrmTaskWire) -> Unit,
    textState: androidx.compose.runtime.MutableState<String>,
    draftState: androidx.compose.runtime.MutableState<TaskDraft?>,
    flagState: androidx.compose.runtime.MutableState<Boolean>,
    modifier: Modifier,
) {
    SubjectOverviewPane(
        store = store,
        overview = overview,
        tasks = tasks,
        issues = issues,
        history = history,
        reading = readText(textState),
        onPickPane = { setPane(paneState, it) },
        onAskFor = { needed ->
            when (needed) {
                // A fresh draft is set before the pane switch below, so the Tasks pane opens with
                // an empty task editor.
                SubjectPane.TASKS -> setDraft(draftState, TaskDraft(null))
                SubjectPane.ISSUES -> setFlag(flagState, true)
                else -> Unit
            }
            setPane(paneState, needed)
        },
        onTaskAction = { task -> onTaskAction(task, ref) },
        onIssuePicked = onIssuePicked,
        onOpenTask = onTaskOpened,
        modifier = modifier,
    )
}

/** Hands an issue on together with the subject's id. */
private fun issueForSubject(
    onIssue: (CrmIssueWire, String) -> Unit,
    ref: SubjectRef,
    issue: CrmIssueWire,
) {
    onIssue(issue, ref.id)
}

/** Hands an issue on together with the subject's id. */
private fun nestedIssueForSubject(
    onIssue: (CrmIssueWire, String) -> Unit,
    ref: SubjectRef,
    issue: CrmIssueWire,
) {
    onIssue(issue, ref.id)
}

/**
 * Closes the task editor and saves the finished draft in the given scope.
 */
private fun tasksSaved(
    scope: kotlinx.coroutines.CoroutineScope,
    draftState: androidx.compose.runtime.MutableState<TaskDraft?>,
    tasks: SubjectTasksState,
    saved: TaskDraft,
) {
    // The draft is cleared before the save starts, so the editor closes at once and does not wait
    // for the save to finish or fail.
    setDraft(draftState, null)
    scope.launch { saveTask(tasks, saved) }
}

private fun issuesDismissed(
    scope: kotlinx.coroutines.CoroutineScope,
    flagState: androidx.compose.runtime.MutableState<Boolean>,
    issues: SubjectIssuesState,
    store: WorkStore,
) {
    // The flag drops before the refresh starts, so the issue picker closes at once and the list
    // updates whenever the refresh completes.
    setFlag(flagState, false)
    scope.launch { refreshIssues(issues, store) }
}

internal fun paneLabel(
    r: android.content.res.Resources,
    pane: SubjectPane,
    openTasks: Int,
    issues: Int,
    interactions: Int,
): String {
    // Only a positive count is shown. For example, three open tasks passes the tasks label and 3
    // to work_counted, while zero gives the bare label.
    fun counted(res: Int, n: Int) =
        if (n > 0) r.getString(R.string.work_counted, r.getString(res), n) else r.getString(res)
    // This has no else branch, so a new SubjectPane value will not compile until it gets a label
    // here.
    return when (pane) {
        SubjectPane.OVERVIEW -> r.getString(R.string.work_overview)
        SubjectPane.FIELDS -> r.getString(R.string.work_fields)
        SubjectPane.TASKS -> counted(R.string.work_tasks, openTasks)
        SubjectPane.INTERACTIONS -> counted(R.string.work_history, interactions)
        SubjectPane.BOARD -> r.getString(R.string.work_board)
        SubjectPane.EVENT -> r.getString(R.string.work_kind_event)
        SubjectPane.PARTNER -> r.getString(R.string.work_partner)
        SubjectPane.TALK -> r.getString(R.string.work_talk)
        SubjectPane.ISSUES -> counted(R.string.work_issues, issues)
        SubjectPane.DOCUMENTS -> r.getString(R.string.work_documents)
    }
}
