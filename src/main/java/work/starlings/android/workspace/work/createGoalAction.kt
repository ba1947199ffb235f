package work.starlings.android.workspace.work

import java.time.LocalDate

/** Create a goal on the subject. */
suspend fun createGoalAction(state: SubjectOverviewState, title: String, target: LocalDate, owner: String) {
    // Arguments pass through unchanged, in the order createGoal takes them.
    state.createGoal(title, target, owner)
}
