package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectDetailWire

/** Load the subject detail, handing merged results to [onMerged]. */
suspend fun loadDetailAction(
    state: SubjectOverviewState,
    onMerged: suspend (String, CrmSubjectDetailWire) -> Unit,
) {
    // onMerged is forwarded untouched; loadDetail decides whether and how often it runs.
    state.loadDetail(onMerged)
}
