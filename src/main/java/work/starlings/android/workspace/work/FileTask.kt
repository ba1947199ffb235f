/*
 * Files the pane's task on GitHub under the subject, then re-reads the pane; any failure lands in
 * error, and busy is cleared however the call ends.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmTaskWire

/** Files the task on GitHub under the subject and re-reads the pane. */
internal suspend fun fileTask(
    store: WorkStore,
    subject: SubjectRef,
    task: MutableState<CrmTaskWire>,
    keys: TaskKeys,
    complete: MutableState<Boolean>,
    error: MutableState<String?>,
    goals: MutableState<List<CrmGoal>>,
    busy: MutableState<Boolean>,
) {
    try {
        store.fileOnGitHub(task.value.id, subject.id, task.value.title, task.value.notes)
        // Runs only after filing succeeds, so the re-read shows the task as filed.
        taskScreenLoad(store, keys, task, complete, error, goals)
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of surfacing as an error
        // message.
        if (e is CancellationException) throw e
        error.value = e.workMessage()
    } finally { busy.value = false }
}
