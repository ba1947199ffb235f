package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.WorkDueFilter
import work.starlings.android.WorkSideFilter
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.workspace.team.ThreadAddress
import work.starlings.android.workspace.team.ThreadFocus
import work.starlings.android.workspace.team.ThreadOptionsButton
import work.starlings.android.workspace.team.ThreadStore
import work.starlings.android.workspace.team.TeamStore
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmSubjectKind

private fun currentPane(state: MutableState<SubjectPane>) = state.value

private fun currentTaskDraft(state: MutableState<TaskDraft?>) = state.value

private fun currentFlag(state: MutableState<Boolean>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentDocumentsSheet(state: MutableState<DocumentsSheet?>) = state.value

private fun currentLinkPair(state: MutableState<Pair<String, String>?>) = state.value

private fun currentInteractionDraft(state: MutableState<InteractionDraft?>) = state.value

private fun currentInteraction(state: MutableState<CrmInteraction?>) = state.value

private fun currentThreadFocus(state: MutableState<ThreadFocus?>) = state.value

// Opens the talk thread with the given id on the screen's coroutine scope.
private fun openTalkThread(scope: CoroutineScope, open: suspend (String) -> Unit, workStore: WorkStore, ref: SubjectRef, threadStore: ThreadStore, id: String) {
    scope.launch { open(id) }
}

// Opens an issue; the subject's id is passed along only when the subject is a project.
private fun openIssue(open: (String, String, Long, String?) -> Unit, ref: SubjectRef, owner: String, repo: String, number: Long) {
    val id = ref.id
    open(owner, repo, number, if (ref.isProject) id else null)
}

private fun currentText(state: MutableState<String?>) = state.value

private fun currentGoals(state: MutableState<List<CrmGoal>?>) = state.value

// Top bar actions for the pane that is currently shown.
@Composable
private fun RowScope.topBarActions(pane: SubjectPane, tasks: SubjectTasksState, palette: StarlingsPalette, ref: SubjectRef, interactionDraft: MutableState<InteractionDraft?>, relation: Relation, workStore: WorkStore, workBoardFilter: BoardFilter, issues: SubjectIssuesState?, teamStore: TeamStore?, threadsReachable: Boolean, taskDraft: MutableState<TaskDraft?>, showIssueCreator: MutableState<Boolean>, documentsSheet: MutableState<DocumentsSheet?>, flashAddress: ThreadAddress, store: ThreadStore) {
    when (pane) {
        // On the overview, thread options appear only while threads are not reachable; with no
        // team store nothing is shown.
        SubjectPane.OVERVIEW -> if (!threadsReachable) teamStore?.let { ThreadOptionsButton(flashAddress, store, it) }
        SubjectPane.TASKS -> {
            val due = tasks.due
            val side = tasks.side
            // Keyed on the tasks state so the setters write into the object currently shown, not
            // into one from an earlier composition.
            val setDue = remember(tasks) { { value: WorkDueFilter -> tasks.due = value } }
            val setSide = remember(tasks) { { value: WorkSideFilter -> tasks.side = value } }
            TaskFilterButton(due, side, setDue, setSide)
            // Each click starts a fresh, empty task draft, replacing any draft already open.
            WorkIconButton(Icons.Filled.Add, stringResource(R.string.work_new_task), remember { { setTaskDraft(taskDraft, TaskDraft()) } }, palette.accent)
        }
        // Event subjects get no logging button. The remember keys rebuild the click handler
        // whenever the draft state, subject or relation changes, so a new draft always starts from
        // the current subject and relation.
        SubjectPane.INTERACTIONS -> if (ref.kind != CrmSubjectKind.EVENT) WorkIconButton(Icons.Filled.Add, stringResource(R.string.work_log), remember(interactionDraft, ref, relation) { { setInteractionDraft(interactionDraft, InteractionDraft.new(ref, relation)) } }, palette.accent)
        SubjectPane.BOARD -> BoardFilterButton(workStore, workBoardFilter)
        // A null issues state counts as not linked, so the new-issue button appears only for a
        // linked repository.
        SubjectPane.ISSUES -> if (issues?.linked == true) WorkIconButton(Icons.Filled.Add, stringResource(R.string.work_new_issue), remember { { setFlag(showIssueCreator, true) } }, palette.accent)
        // Without a team store the talk pane shows no options button.
        SubjectPane.TALK -> teamStore?.let { ThreadOptionsButton(flashAddress, store, it) }
        SubjectPane.DOCUMENTS -> {
            // Both document actions open the same sheet state; a click replaces whichever sheet is
            // currently set.
            WorkIconButton(Icons.Filled.Link, stringResource(R.string.docs_save_link), remember { { setDocumentsSheet(documentsSheet, DocumentsSheet.LINK) } })
            WorkIconButton(Icons.Filled.Add, stringResource(R.string.docs_new_document), remember { { setDocumentsSheet(documentsSheet, DocumentsSheet.NEW) } }, palette.accent)
        }
        else -> {}
    }
}
