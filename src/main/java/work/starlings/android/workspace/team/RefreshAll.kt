package work.starlings.android.workspace.team

import androidx.compose.runtime.MutableState

/** Refreshes the workspace and then the threads while the refreshing flag is set. */
internal suspend fun refreshAll(
    store: TeamStore,
    refreshing: MutableState<Boolean>,
) {
    // Set before both refreshes so the flag spans the whole sequence.
    refreshing.value = true
    store.refresh()
    store.refreshThreads()
    refreshing.value = false
}
