/*
 * Revokes one member's access by their email, passing the directory list along to the session,
 * then stores the re-sealed detail it returns.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.keep.KeepVaultMember

private suspend fun revokeVaultMember(
    session: KeepSession,
    current: MutableState<KeepVaultDetail>,
    directory: List<KeepDirectoryEntry>,
    member: KeepVaultMember,
    onChanged: () -> Unit
) {
    val reSealed = session.revoke(current.value, member.email, directory)
    // If revoke throws, the old detail stays in place and onChanged is skipped.
    current.value = reSealed
    onChanged()
}
