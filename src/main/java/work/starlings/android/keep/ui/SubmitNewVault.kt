package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail

/** Run one create attempt with the chosen members and project, pass a created vault
 * to [onCreated], and clear the busy flag afterwards. */
private suspend fun submitNewVault(
  session: KeepSession,
  name: MutableState<String>,
  icon: MutableState<String>,
  projectId: MutableState<String>,
  directory: MutableState<List<KeepDirectoryEntry>>,
  chosen: MutableState<Set<String>>,
  error: MutableState<String>,
  busy: MutableState<Boolean>,
  onCreated: (KeepVaultDetail) -> Unit,
) {
  // Members keep directory order; chosen emails missing from the directory are dropped.
  val members = directory.value.filter { it.email in chosen.value }
  // A blank or whitespace-only project id is sent as null, meaning no project.
  val project = projectId.value.trim().ifEmpty { null }
  attempt(
    { error.value = it.orEmpty() },
  ) { createVaultFromSheet(session, project, members, name, icon) }?.let(onCreated)
  // Cleared once attempt returns, whether or not a vault came back.
  busy.value = false
}
