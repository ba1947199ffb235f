package work.starlings.android.workspace

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.workspace.home.HomeModel
import work.starlings.android.workspace.home.HomeSetup
import work.starlings.android.workspace.team.TeamStore

// Load everything the home screen shows: the team refresh and the setup load
// run in their own coroutines, while the home model is read in place.
internal suspend fun CoroutineScope.loadHome(
    model: HomeModel,
    context: Context,
    team: TeamStore?,
    setup: HomeSetup,
) {
    launch { refreshThreads(team) }
    launch { loadSetupOnLaunch(setup, context) }
    // Both launches start first, so this read overlaps them. The function returns once the read
    // ends, without waiting for them.
    model.read(context, true)
}
