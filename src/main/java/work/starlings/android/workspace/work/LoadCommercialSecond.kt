/*
 * A second file-private suspend alias forwarding straight to SubjectOverviewState.loadCommercial.
 */
package work.starlings.android.workspace.work

private suspend fun SubjectOverviewState.loadCommercialSecond() = loadCommercial()
