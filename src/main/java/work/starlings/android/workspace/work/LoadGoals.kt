/*
 * A file-private suspend wrapper that forwards directly to SubjectOverviewState.loadGoals.
 */
package work.starlings.android.workspace.work

private suspend fun SubjectOverviewState.loadGoalsSecond() = loadGoals()
