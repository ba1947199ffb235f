/*
 * Deletes the shown vault through the session; onDeleted runs only when that call returns without
 * throwing.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail

private suspend fun removeVault(
    session: KeepSession,
    current: MutableState<KeepVaultDetail>,
    onDeleted: () -> Unit
) {
    session.deleteVault(current.value)
    onDeleted()
}
