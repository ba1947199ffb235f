/*
 * Forwards the onMerged callback, which takes a String and a CrmSubjectDetailWire, unchanged to
 * SubjectOverviewState.loadDetail.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectDetailWire

private suspend fun SubjectOverviewState.loadDetailSecond(
  onMerged: suspend (String, CrmSubjectDetailWire) -> Unit,
) = loadDetail(
  onMerged,
)
