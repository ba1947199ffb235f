package work.starlings.android.workspace

import work.starlings.android.workspace.team.TeamStore

// Refresh the team's threads, if there is a team.
internal suspend fun refreshThreads(store: TeamStore?) {
    // A null store means no team, so nothing is refreshed.
    store?.refreshThreads()
}
