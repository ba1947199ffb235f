package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.workspace.FavoriteTargets
import work.starlings.android.workspace.favoriteRowAction
import work.starlings.contracts.CrmTaskWire

private fun pendingPair(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

// Clears the pending confirmation, then completes the task through the store.
private fun confirmPendingDone(
    store: WorkStore,
    pendingDoneState: MutableState<Pair<String, String>?>,
    taskId: String,
    subjectTasks: SubjectTasksState,
) {
    // The pending pair is cleared before completion starts. taskId arrives as its own argument, so
    // clearing the state does not lose which task to complete.
    setPendingPair(pendingDoneState, null)
    store.act { subjectTasks.complete(store, taskId) }
}

private fun handOffRequest(state: MutableState<HandOffRequest?>): HandOffRequest? = state.value

@Composable
private fun ColumnScope.RetryNotice(
    message: String,
    resources: Resources,
    scope: CoroutineScope,
    subjectTasks: SubjectTasksState,
) {
    // Retry launches a fresh refresh in the caller's scope, so each tap starts another refresh.
    WorkErrorNotice(
        message = message,
        actionLabel = resources.getString(R.string.work_retry),
        onAction = remember(scope, subjectTasks) {
            { scope.launch { subjectTasks.refresh() } }
        },
    )
}

private fun launchPrimaryTaskAction(
    scope: CoroutineScope,
    subjectTasks: SubjectTasksState,
    task: CrmTaskWire,
) {
    scope.launch { subjectTasks.primary(task) }
}

private fun launchSecondaryTaskAction(
    scope: CoroutineScope,
    subjectTasks: SubjectTasksState,
    task: CrmTaskWire,
) {
    scope.launch { subjectTasks.secondary(task) }
}

@Composable
private fun ColumnScope.TaskRows(
    tasks: List<CrmTaskWire>,
    subjectTasks: SubjectTasksState,
    resources: Resources,
    subject: SubjectRef,
    store: WorkStore,
    scope: CoroutineScope,
    handOffActions: List<WorkRowAction>,
    handOffRequestState: MutableState<HandOffRequest?>,
    pendingDoneState: MutableState<Pair<String, String>?>,
    accent: Long,
    onTaskTap: (CrmTaskWire) -> Unit,
) {
    // A divider goes only between rows, never above the first.
    tasks.forEachIndexed { index, task ->
        if (index > 0) WorkDivider()
        val favoriteAction = favoriteRowAction(FavoriteTargets.task(task.id))
        // The favorite action is added after the task actions, and only when favoriteRowAction
        // returns non-null.
        WorkRowMenu(
            subjectTaskMenu(
                resources = resources,
                store = store,
                task = task,
                subject = subject,
                refreshOnFailure = remember(scope, subjectTasks) {
                    { scope.launch { subjectTasks.refresh() } }
                },
                extraActions = handOffActions,
                onHandOff = remember {
                    { request -> setHandOffRequest(handOffRequestState, request) }
                },
                haptic = subjectTasks.haptic,
                onDone = remember {
                    { id, title -> setPendingPair(pendingDoneState, id to title) }
                },
            ) + listOfNotNull(favoriteAction),
        ) { onMenuDone ->
            SubjectTaskRow(
                task = task,
                accent = accent,
                onTap = remember(onTaskTap, task) { { onTaskTap(task) } },
                onSecondary = remember(scope, subjectTasks, task) {
                    { scope.launch { subjectTasks.menuSecondary(task) } }
                },
                onMenuDone = onMenuDone,
            )
        }
    }
    // Both empty-state checks read subjectTasks.visible, not the tasks argument. The placeholder
    // shows only while loading with nothing visible yet.
    if (subjectTasks.visible.isEmpty() && subjectTasks.isLoading) {
        WorkPlaceholderRows()
    }
    // This shows only once loading ends with nothing visible. It cannot show together with the
    // placeholder, and a non-empty list shows neither.
    if (subjectTasks.visible.isEmpty() && !subjectTasks.isLoading) {
        WorkNote(resources.getString(R.string.work_no_open_tasks_for, subject.title))
    }
}
