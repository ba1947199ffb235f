/*
 * Declares a file-private suspend alias that delegates to SubjectOverviewState.loadCommercial.
 */
package work.starlings.android.workspace.work

private suspend fun SubjectOverviewState.loadCommercialFirst() = loadCommercial()
