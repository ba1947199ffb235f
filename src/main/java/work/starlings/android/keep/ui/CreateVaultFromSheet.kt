package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail

/** Create the vault from the form's current name, icon, project, and member set. */
internal suspend fun createVaultFromSheet(
  session: KeepSession,
  project: String?,
  members: List<KeepDirectoryEntry>,
  name: MutableState<String>,
  icon: MutableState<String>,
): KeepVaultDetail = session.createVault(
  name.value.trim(),
  icon.value,
  project,
  members,
)
