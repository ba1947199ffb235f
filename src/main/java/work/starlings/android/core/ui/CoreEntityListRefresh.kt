/*
 * Runs a pull-to-refresh: it raises the refreshing flag, performs the same load as the cached path
 * with the flag set to true, then lowers the flag.
 */
package work.starlings.android.core.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreEntityContract

internal suspend fun coreEntityListRefresh(
    refreshing: MutableState<Boolean>,
    cached: Pair<List<JsonObject>, Boolean>?,
    core: CoreAccess,
    contract: CoreEntityContract,
    records: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    showingCached: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Set before the suspend call, so the UI shows refreshing for the whole load.
    refreshing.value = true
    load(cached, core, contract, records, loading, showingCached, error, true)
    // Reached only after load returns.
    refreshing.value = false
}
