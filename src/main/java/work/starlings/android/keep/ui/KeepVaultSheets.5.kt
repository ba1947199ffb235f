package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.R
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote

// Members of the rest of the file used here:
//   fun keepMembersDetail(state: MutableState<KeepVaultDetail>): KeepVaultDetail
//   private fun isMenuOpen(state: MutableState<Boolean>): Boolean
//   private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean)
//   private fun isBusy(state: MutableState<Boolean>): Boolean
//   private fun act(scope: CoroutineScope, state: MutableState<Boolean>, state1: MutableState<String>, function: suspend () -> Unit)
//   fun setSelectedMember(state: MutableState<KeepDirectoryEntry?>, entry: KeepDirectoryEntry)
//   private suspend fun addMemberAction(session: KeepSession, entry: KeepDirectoryEntry, onAdd: () -> Unit, members: MutableState<List<KeepDirectoryEntry>>, selectedMember: MutableState<KeepDirectoryEntry?>)

@Composable
private fun ColumnScope.membersListContent(
    list: List<KeepDirectoryEntry>,
    palette: StarlingsPalette,
    selectedMember: MutableState<KeepDirectoryEntry?>,
    menuOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    session: KeepSession,
    onAdd: () -> Unit,
    busy: MutableState<Boolean>,
    members: MutableState<List<KeepDirectoryEntry>>,
    status: MutableState<String>,
) {
    // With nobody left to add, a note replaces both the picker and the add button.
    if (list.isEmpty()) {
        WorkNote(stringResource(R.string.keep_everyone_member))
    } else {
        // TopStart lets the DropdownMenu anchor to the row's top-left corner.
        Box(contentAlignment = Alignment.TopStart) {
            // The row shows "name (email)" for the chosen member, or the choose prompt when
            // nothing is chosen.
            WorkLabeledRow(
                stringResource(R.string.keep_person),
                selectedMember.value?.let { "${it.name} (${it.email})" } ?: stringResource(R.string.keep_choose),
                { setMenuOpen(menuOpen, true) },
            )
            // The menu's visibility follows menuOpen alone: a dismiss or picking an entry closes
            // it, and tapping the row opens it.
            DropdownMenu(
                expanded = isMenuOpen(menuOpen),
                onDismissRequest = { setMenuOpen(menuOpen, false) },
                containerColor = palette.elevated,
            ) {
                // Only the entry that equals the current selection by == gets the check icon; all
                // the others get none.
                list.forEach { entry ->
                    DropdownMenuItem(
                        text = { Text("${entry.name} (${entry.email})", color = palette.primary, style = StarlingsType.body) },
                        onClick = {
                            setSelectedMember(selectedMember, entry)
                            setMenuOpen(menuOpen, false)
                        },
                        leadingIcon = if (entry == selectedMember.value) {
                            { Icon(Icons.Filled.Check, contentDescription = null, tint = palette.accent) }
                        } else {
                            null
                        },
                    )
                }
            }
        }
        ListRow {
            // The click reads the selection at tap time and does nothing if no member is chosen or
            // an add is already running, so a double tap cannot start a second add.
            KeepLinkButton(
                stringResource(R.string.keep_add),
                Icons.Outlined.PersonAdd,
                onClick = {
                    val member = selectedMember.value ?: return@KeepLinkButton
                    if (isBusy(busy)) return@KeepLinkButton
                    act(scope, busy, status) { addMemberAction(session, member, onAdd, members, selectedMember) }
                },
            )
        }
    }
}

@Composable
private fun deleteVaultTitle(palette: StarlingsPalette, details: MutableState<KeepVaultDetail>) {
    val detail = keepMembersDetail(details)
    // The name and item count fill the title, so a vault holding 3 items passes 3.
    Text(
        stringResource(R.string.keep_delete_vault_title, detail.name, detail.items.size),
        color = palette.primary,
        style = StarlingsType.headline,
    )
}
