/*
 * Shows one entity's records as a task checklist, a board or a sorted list, drawing cached rows
 * first and then refreshing them from Core. Screen state sits in holders remembered per contract
 * id, so switching entity starts fresh. Board moves and task toggles work the same way: change the
 * row in memory, launch a save on the screen's scope, and on failure restore the old row and set
 * moveError, which shows a dialog until it is dismissed.
 */
package work.starlings.android.core.ui

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import work.starlings.android.R
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreFields
import work.starlings.android.core.CoreRules
import work.starlings.android.core.CoreTasks
import work.starlings.android.core.coreId
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulse
import work.starlings.android.ui.HapticPulseEffect
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.ui.rememberHapticPulse
import work.starlings.android.ui.toast

/**
 * One data area's records: the task checklist for tasks, the board when the contract has one and
 * it is chosen, else the list. Cached rows show at once and are refreshed from Core.
 */
@Composable
fun CoreEntityListScreen(core: CoreAccess, contract: CoreEntityContract, navigation: CoreNavigation) {
    val colors = Starlings.colors
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    val tick = rememberHapticPulse()
    HapticPulseEffect(tick)
    // Read once per contract. The pair holds the rows and a flag; when the flag is true and force
    // is not set, load skips the network fetch.
    val cached = remember(contract.id) { core.cachedRecords(contract.id) }
    val records = remember(contract.id) { mutableStateOf(cached?.first.orEmpty()) }
    // Only a missing cache starts in the loading state, so cached rows draw at once with no
    // placeholders.
    val loading = remember(contract.id) { mutableStateOf(cached == null) }
    val showingCached = remember(contract.id) { mutableStateOf(false) }
    val error = remember(contract.id) { mutableStateOf("") }
    val moveError = remember(contract.id) { mutableStateOf("") }
    // Ids of tasks toggled on this screen; toggleTask adds to it and the checklist receives it.
    val lingering = remember(contract.id) { mutableStateOf(emptySet<String>()) }
    // Saveable, so the board/list choice survives rotation. It defaults to the board whenever the
    // contract defines one.
    var boardShown by rememberSaveable(contract.id) { mutableStateOf(contract.board != null) }
    LaunchedEffect(contract.id) { coreEntityListCachedLoad(cached, core, contract, records, loading, showingCached, error) }

    // Columns are the options of the board's field. A missing link (no board, unknown field or no
    // options) gives an empty list, and an empty list later forces the list view.
    val columns = contract.board?.field?.let { contract.field(it)?.options }.orEmpty()
    val actions = remember(contract, columns) {
        CoreRowActions(contract, columns) { row, field, option -> move(core, contract, scope, records, moveError, row, field, option.value) }
    }
    val open: (JsonObject) -> Unit = { navigation.push(CoreDoor.Record(contract.id, it.coreId, null)) }
    val tasks = contract.id == "tasks"

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        WorkTopBar(contract.pluralLabel, stringResource(R.string.back), navigation.back) {
            // Tasks always show the checklist, so the board toggle is hidden for them even when a
            // board exists.
            if (contract.board != null && !tasks) {
                WorkIconButton(
                    if (boardShown) Icons.AutoMirrored.Filled.List else Icons.Filled.ViewColumn,
                    stringResource(if (boardShown) R.string.core_list else R.string.core_board),
                    { boardShown = !boardShown },
                )
            }
            if (contract.canCreate) {
                WorkIconButton(Icons.Filled.Add, stringResource(R.string.core_new_entity, contract.singularLabel), {
                    navigation.push(CoreDoor.New(contract.id))
                })
            }
        }
        when {
            loading.value && records.value.isEmpty() -> Column(Modifier.fillMaxSize(), content = CoreEntityListSlots.loadingRows)
            // An error replaces the body only when there are no rows; when rows exist, load marks
            // them as cached instead.
            error.value.isNotEmpty() && records.value.isEmpty() -> WorkSection {
                WorkErrorNotice(error.value, stringResource(R.string.core_retry), {
                    // Retry runs a refresh on the screen's scope with no cached pair and a fresh
                    // false state.
                    scope.launch { coreEntityListRefresh(mutableStateOf(false), null, core, contract, records, loading, showingCached, error) }
                })
            }
            // The tasks check comes before the board check, so tasks never reach the board or the
            // plain list.
            tasks -> CoreTaskChecklist(
                contract, records.value, showCompleted = false, lingering = lingering.value, actions = actions,
                onToggle = CoreEntityListToggle(contract, tick, scope, resources, lingering, records, core, moveError),
                onOpen = open,
                onCreate = { prefill ->
                    navigation.push(CoreDoor.New(contract.id, CoreFields.prefillText(prefill.mapValues { JsonPrimitive(it.value) })))
                },
            )
            // Even with the board chosen, an empty column list falls through to the list.
            boardShown && columns.isNotEmpty() -> CoreBoard(contract, columns, records.value, actions, open)
            else -> {
                // Filtering gets an empty string, an empty map and the contract's initial sort
                // order, so the order comes from the contract alone.
                val visible = CoreRules.visibleRecords(records.value, contract, "", emptyMap(), CoreRules.SortOrder.initial(null, contract))
                val item = CoreEntityListItem(visible, colors, visible, contract, actions, open)
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp)) {
                    if (showingCached.value) item(content = CoreEntityListSlots.cachedNote)
                    // With no rows, the empty-state item shows and the items call adds nothing.
                    if (visible.isEmpty()) item { CoreEmptyState(stringResource(R.string.core_no_records)) }
                    // Keys are built from each record's coreId, so visible records need distinct
                    // ids; a lazy list does not accept duplicate keys.
                    items(
                        visible.size,
                        key = CoreEntityListItemKey({ _, record -> record.coreId }, visible),
                        contentType = CoreEntityListItemContentType(visible),
                    ) { i -> with(item) { invoke(i) } }
                }
            }
        }
    }
    if (moveError.value.isNotEmpty()) CoreSaveError(moveError.value) { moveError.value = "" }
}

/**
 * Shows the cached rows, then (when they are stale, or force is set) fetches every page. A failure
 * keeps whatever rows are shown, marking them as cached, and reports the error only when there are none.
 */
internal suspend fun load(
    cached: Pair<List<JsonObject>, Boolean>?,
    core: CoreAccess,
    contract: CoreEntityContract,
    records: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    showingCached: MutableState<Boolean>,
    error: MutableState<String>,
    force: Boolean,
) {
    if (cached != null) {
        records.value = cached.first
        // Example: cached = (rows, true) with force = false returns here, rows shown and no fetch.
        // Cached = (rows, false), or force = true, goes on to fetch.
        if (cached.second && !force) return
    }
    loading.value = true
    error.value = ""
    try {
        records.value = core.refreshRecords(contract.id)
        showingCached.value = false
    } catch (caught: CancellationException) {
        // Cancellation is rethrown before the general catch, so leaving the screen ends the load
        // instead of showing a failure.
        throw caught
    } catch (failure: Exception) {
        // With rows on screen, a failure only sets the cached marker. With no rows, the message is
        // shown, or "Unable to load" when the message is null or empty.
        if (records.value.isEmpty()) error.value = failure.message.orEmpty().ifEmpty { "Unable to load" } else showingCached.value = true
    } finally {
        // Runs on success, failure and cancellation, so the loading flag never stays set.
        loading.value = false
    }
}

/**
 * Flips a task between done and open at once, keeps it lingering in place, and saves the new
 * status; a failed save puts the old row back and shows why.
 */
internal fun toggleTask(
    contract: CoreEntityContract,
    tick: HapticPulse,
    scope: CoroutineScope,
    resources: Resources,
    lingering: MutableState<Set<String>>,
    records: MutableState<List<JsonObject>>,
    core: CoreAccess,
    moveError: MutableState<String>,
    record: JsonObject,
) {
    // Everything before the launch runs at once on the caller, so the haptic, the lingering id and
    // the new status appear before any network work.
    val id = record.coreId
    val next = CoreTasks.toggledStatus(record)
    tick.fire(Haptic.TOGGLE)
    lingering.value = lingering.value + id
    // Only the status key is replaced, in a copy of the matching row; other rows are kept as they
    // are.
    records.value = records.value.map { if (it.coreId == id) JsonObject(it + ("status" to JsonPrimitive(next))) else it }
    scope.launch {
        try {
            // Only status is sent. On success the locally changed row stays as it is, whereas move
            // swaps in the saved row.
            core.save(contract.id, id, mapOf("status" to JsonPrimitive(next)))
            toast(resources.getString(if (next == "completed") R.string.core_tasks_completed else R.string.core_tasks_reopened))
        } catch (caught: CancellationException) {
            throw caught
        } catch (failure: Exception) {
            // Restores the whole row captured before the toggle, matched by id, so other rows that
            // changed in the meantime are untouched.
            records.value = records.value.map { if (it.coreId == id) record else it }
            moveError.value = failure.message ?: failure.toString()
        }
    }
}

/** Moves a row to another board column: shown at once, saved, and put back if the save fails. */
private fun move(
    core: CoreAccess,
    contract: CoreEntityContract,
    scope: CoroutineScope,
    records: MutableState<List<JsonObject>>,
    moveError: MutableState<String>,
    row: JsonObject,
    field: String,
    value: String,
) {
    val id = row.coreId
    records.value = records.value.map { if (it.coreId == id) JsonObject(it + (field to JsonPrimitive(value))) else it }
    scope.launch {
        try {
            // Only the moved field is sent, and the row returned by the save replaces the local
            // one.
            val saved = core.save(contract.id, id, mapOf(field to JsonPrimitive(value)))
            records.value = records.value.map { if (it.coreId == id) saved else it }
        } catch (caught: CancellationException) {
            throw caught
        } catch (failure: Exception) {
            // A failure puts back the row as it was before the move and reports the message, or
            // the exception text when there is no message.
            records.value = records.value.map { if (it.coreId == id) row else it }
            moveError.value = failure.message ?: failure.toString()
        }
    }
}
