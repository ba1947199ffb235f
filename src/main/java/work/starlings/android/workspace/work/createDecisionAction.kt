package work.starlings.android.workspace.work

/** Record a decision on a subject, optionally tied to a goal. */
suspend fun createDecisionAction(state: SubjectOverviewState, body: String, goalId: String?) {
    // A null goalId is passed through unchanged, not dropped or defaulted.
    state.createDecision(body, goalId)
}
