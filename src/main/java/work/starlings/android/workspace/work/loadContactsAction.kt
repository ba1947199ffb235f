package work.starlings.android.workspace.work

/** Load the subject's contacts. */
suspend fun loadContactsAction(state: SubjectOverviewState) {
    // Suspends until loadContacts returns; exceptions from it reach the caller.
    state.loadContacts()
}
