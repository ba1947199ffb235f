/*
 * Starts a cached list load by passing every argument straight to load, with its final flag fixed
 * to true; callers supply the screen's state holders for records, loading, cache display and
 * error.
 */
package work.starlings.android.core.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreEntityContract

/**
 * The caller owns the MutableState objects passed in; load is the one that writes to them.
 */
internal suspend fun coreEntityListCachedLoad(
    cached: Pair<List<JsonObject>, Boolean>?,
    core: CoreAccess,
    contract: CoreEntityContract,
    records: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    showingCached: MutableState<Boolean>,
    error: MutableState<String>,
) = load(cached, core, contract, records, loading, showingCached, error, true)
