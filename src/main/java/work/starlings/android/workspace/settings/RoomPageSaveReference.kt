/*
 * Adapts a Boolean callback to roomPageSave, holding the scope, four Compose states and account so
 * each call passes them with the received value.
 */
package work.starlings.android.workspace.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.OwnerAccount

/** Forwards to the room page's save with the captured states. */
private class RoomPageSaveReference(
    private val scope: CoroutineScope,
    private val slugState: MutableState<String?>,
    private val refuseState: MutableState<Boolean?>,
    private val savingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val account: OwnerAccount,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Arguments go in roomPageSave's parameter order, with the invoked value last.
        roomPageSave(
            scope,
            slugState,
            refuseState,
            savingState,
            errorState,
            account,
            value,
        )
    }
}
