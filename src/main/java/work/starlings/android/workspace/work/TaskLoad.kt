package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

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

/**
 * Reads the full record and refreshes team and goals. Once a record has loaded, a failed re-read
 * leaves the shown task and the current error untouched; before that the subject's list is tried.
 */
internal suspend fun taskScreenLoad(
    store: WorkStore,
    keys: TaskKeys,
    task: MutableState<CrmTaskWire>,
    complete: MutableState<Boolean>,
    error: MutableState<String?>,
    goals: MutableState<List<CrmGoal>>,
) {
    try {
        task.value = store.readTask(task.value.id)
        complete.value = true
        error.value = null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        if (!complete.value) {
            val fallback = if (keys.hasSubjectKey) runCatching { store.readFromSubjectList(task.value) }.getOrNull() else null
            if (fallback != null) {
                task.value = fallback
                complete.value = true
                error.value = null
            } else {
                error.value = workMessage(e)
            }
        }
    }
    store.loadTeam()
    val projectId = task.value.projectId ?: return
    val goalList = store.goals(projectId)
    if (goalList.isNotEmpty()) goals.value = goalList
}
