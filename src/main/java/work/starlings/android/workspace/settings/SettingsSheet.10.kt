/*
 * Drives the single-toggle room page. Small helpers read and write caller-owned MutableState
 * holders, and roomPageSave and the composable row share those same holders. A toggle tap calls
 * roomPageSave, which writes the refuse, saving and error holders from a launched coroutine, and
 * the row recomposes from those writes. The row shows the toggle once a value is known, a loading
 * note while the first load runs, and the room id whenever one exists.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.SettingsExtraRoutes
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType

// --- the "This room" page ----------------------------------------------------
//
// `room-settings` holds one field, `refuseRecorders`, so the page is a single
// labelled row.

private fun roomPageRoom(state: MutableState<String?>) = state.value
private fun roomPageRefuse(state: MutableState<Boolean?>) = state.value
private fun roomPageLoading(state: MutableState<Boolean>) = state.value
private fun setRoomPageLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun roomPageSaving(state: MutableState<Boolean>) = state.value
private fun setRoomPageSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun roomPageError(state: MutableState<String?>) = state.value
private fun roomPageCount(state: MutableState<Int>) = state.value
private fun setRoomPageCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Flip the room's `refuse-recorders`. Optimistic, flip-and-rollback: the new value
 * shows at once and is rolled back if the write fails. Reports the server's
 * acknowledged value. A failed write surfaces in this page, scoped to the operation.
 */
private fun roomPageSave(
    scope: CoroutineScope,
    room: MutableState<String?>,
    refuse: MutableState<Boolean?>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    account: OwnerAccount,
    nextValue: Boolean,
) {
    // Without a room id or a loaded current value there is nothing to send and nothing to roll
    // back to, so the call does nothing.
    val roomId = roomPageRoom(room) ?: return
    val previous = roomPageRefuse(refuse) ?: return
    // A tap while a write is in flight is ignored, so writes never overlap and previous is always
    // the last settled value.
    if (roomPageSaving(saving)) return
    setRoomPageRefuse(refuse, nextValue) // optimistic
    setRoomPageSaving(saving, true)
    setRoomPageError(error, null)
    scope.launch {
        try {
            val acknowledged = account.client.call(
                SettingsExtraRoutes.updateRoomSettings(roomId, nextValue),
            )
            setRoomPageRefuse(refuse, acknowledged.refuseRecorders) // the SERVER's word
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            setRoomPageRefuse(refuse, previous) // rollback; the error names what failed
            setRoomPageError(error, failure.operation(SettingsExtraRoutes.updateRoomSettings(roomId, nextValue).operation))
        } finally {
            // This runs after success, failure and cancellation alike, so the toggle is always
            // re-enabled.
            setRoomPageSaving(saving, false)
        }
    }
}

// Content of the this-room list row: the toggle (or a loading note) and the room id.
@Composable
private fun ColumnScope.roomPageRowContent(
    scope: CoroutineScope,
    account: OwnerAccount,
    palette: StarlingsPalette,
    refuse: MutableState<Boolean?>,
    room: MutableState<String?>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    val refuseValue = roomPageRefuse(refuse)
    if (refuseValue != null) {
            // The remembered lambda keeps the same callback across recompositions until scope or
            // account change.
            val onToggle = remember(scope, account) {
                { next: Boolean -> roomPageSave(scope, room, refuse, saving, error, account, next) }
            }
            StarlingsToggle(
                label = stringResource(R.string.settings_refuse_recorders),
                checked = refuseValue,
                onCheckedChange = onToggle,
                enabled = !roomPageLoading(loading) && !roomPageSaving(saving),
            )
    } else if (roomPageLoading(loading)) {
            Text(
                text = stringResource(R.string.settings_loading_room),
                color = palette.secondary,
                style = StarlingsType.body,
            )
    }
    // The room id footnote depends only on the room holder, so it shows even before the toggle
    // value loads.
    roomPageRoom(room)?.let { id ->
            Text(
            text = stringResource(R.string.settings_your_room, id),
            color = palette.secondary,
            style = StarlingsType.footnote,
            )
        }
}
