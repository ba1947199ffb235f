/*
 * Rejects a task through the subject's task state.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.CrmTaskWire

/** Rejects the task. */
suspend fun rejectTask(state: SubjectTasksState, task: CrmTaskWire) {
    // False means reject; approveTask passes true for the same call.
    state.decide(task, false)
}
