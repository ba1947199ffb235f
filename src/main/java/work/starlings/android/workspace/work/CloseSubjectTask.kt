package work.starlings.android.workspace.work

import work.starlings.contracts.CrmTaskWire

/** Closes one subject task through its tasks state. */
private suspend fun closeSubjectTask(state: SubjectTasksState, wire: CrmTaskWire) {
    // Closing is handled entirely by the state; this wrapper adds no checks.
    state.close(wire)
}
