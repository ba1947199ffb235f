/*
 * A file-private suspend wrapper on WorkStore that delegates to its loadTeam function.
 */
package work.starlings.android.workspace.work

private suspend fun WorkStore.loadTeamSecond() = loadTeam()
