/*
 * A file-private suspend wrapper that forwards directly to SubjectOverviewState.loadDocuments.
 */
package work.starlings.android.workspace.work

private suspend fun SubjectOverviewState.loadDocumentsSecond() = loadDocuments()
