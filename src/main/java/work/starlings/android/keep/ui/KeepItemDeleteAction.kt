/*
 * Deletes the item through the session and calls onBack only after deleteItem returns, so a failed
 * deletion keeps the screen open and shows the exception message.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.android.keep.KeepItemSummary
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail

/** Deletes `item` from `vault` for `KeepItemScreen`, then goes back. */
suspend fun keepItemDeleteAction(
    session: KeepSession,
    item: KeepItemSummary,
    vault: KeepVaultDetail,
    onBack: () -> Unit,
    error: MutableState<String?>,
) {
    try {
        session.deleteItem(item, vault)
        onBack()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not reported as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message
    }
}
