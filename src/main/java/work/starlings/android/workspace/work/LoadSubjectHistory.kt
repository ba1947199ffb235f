/*
 * Delegates history loading to the state and returns whatever it returns.
 */
package work.starlings.android.workspace.work

internal suspend fun loadSubjectHistory(state: SubjectHistoryState) = state.load()
