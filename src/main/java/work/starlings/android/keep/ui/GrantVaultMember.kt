/*
 * Grants a directory entry access to the shown vault and stores the detail that the session
 * returns.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail

private suspend fun grantVaultMember(
    session: KeepSession,
    current: MutableState<KeepVaultDetail>,
    picked: MutableState<KeepDirectoryEntry?>,
    entry: KeepDirectoryEntry,
    onChanged: () -> Unit
) {
    val grown = session.grant(current.value, entry)
    current.value = grown
    // Reached only after grant returns, so a grant that throws leaves both the detail and the pick
    // unchanged.
    picked.value = null
    onChanged()
}
