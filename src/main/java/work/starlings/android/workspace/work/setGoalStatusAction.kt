/*
 * Passes the goal and its new status straight through to the overview state's setGoal.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.CrmGoal
import work.starlings.contracts.GoalStatus

/** Set a goal's status. */
suspend fun setGoalStatusAction(state: SubjectOverviewState, goal: CrmGoal, status: GoalStatus) {
    // The whole goal object, not only an identifier, is handed to the state.
    state.setGoal(goal, status)
}
