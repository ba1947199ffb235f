/*
 * Approves a task through the subject's task state.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.CrmTaskWire

/** Approves the task. */
suspend fun approveTask(state: SubjectTasksState, task: CrmTaskWire) {
    // True means approve; rejectTask passes false for the same call.
    state.decide(task, true)
}
