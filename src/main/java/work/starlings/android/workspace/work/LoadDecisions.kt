/*
 * A file-private suspend wrapper that forwards unchanged to SubjectOverviewState.loadDecisions.
 */
package work.starlings.android.workspace.work

private suspend fun SubjectOverviewState.loadDecisionsSecond() = loadDecisions()
