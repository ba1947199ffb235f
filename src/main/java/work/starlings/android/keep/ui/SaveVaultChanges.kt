package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail

/** Renames and/or re-icons the current vault, handing the fresh detail back up. */
private suspend fun saveVaultChanges(
    session: KeepSession,
    current: MutableState<KeepVaultDetail>,
    name: MutableState<String>,
    icon: MutableState<String>,
    onChanged: () -> Unit
) {
    // Only the name is trimmed. The icon and the current projectId are passed unchanged.
    val renamed = session.updateVault(
        current.value,
        name.value.trim(),
        icon.value,
        current.value.projectId
    )
    // Replaced only after updateVault returns, so a throw keeps the old detail.
    current.value = renamed
    onChanged()
}
