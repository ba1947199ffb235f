package work.starlings.android.workspace.work

import work.starlings.android.workspace.team.TeamStore

/** Refresh the team roster. */
suspend fun refreshTeamAction(team: TeamStore) {
    // Suspends until refresh returns; exceptions from it reach the caller.
    team.refresh()
}
