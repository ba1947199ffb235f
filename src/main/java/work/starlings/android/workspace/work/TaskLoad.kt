package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState

import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmTaskWire

/** Loads the pane's task. */
internal suspend fun loadTask(
    store: WorkStore,
    keys: TaskKeys,
    task: MutableState<CrmTaskWire>,
    complete: MutableState<Boolean>,
    error: MutableState<String?>,
    goals: MutableState<List<CrmGoal>>,
) {
    // Filing re-runs this same load afterwards, so both paths fill the pane alike.
    taskScreenLoad(store, keys, task, complete, error, goals)
}
