/*
 * A file-private suspend wrapper that forwards directly to SubjectOverviewState.loadSubmission.
 */
package work.starlings.android.workspace.work

private suspend fun SubjectOverviewState.loadSubmissionSecond() = loadSubmission()
