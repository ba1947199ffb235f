package work.starlings.android.workspace.work

/** Load the subject's commercial data. */
suspend fun loadCommercialAction(state: SubjectOverviewState) {
    // Suspends until loadCommercial returns; exceptions from it reach the caller.
    state.loadCommercial()
}
