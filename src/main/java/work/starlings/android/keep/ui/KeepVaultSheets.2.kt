package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.keep.KeepVaultMember
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSheet

@Composable
fun KeepMembersSheet(
    session: KeepSession,
    vault: KeepVaultDetail,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onDeleted: () -> Unit,
) {
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // Not keyed on vault, so a new vault passed in later is ignored. Every session call below
    // returns the updated folder, and that result replaces current.
    var current by remember { mutableStateOf(vault) }
    // Edits start from the folder as it is now.
    var name by remember { mutableStateOf(vault.name) }
    var icon by remember { mutableStateOf<String?>(vault.icon) }
    var directory by remember { mutableStateOf<List<KeepDirectoryEntry>>(emptyList()) }
    var selected by remember { mutableStateOf<KeepDirectoryEntry?>(null) }
    var choosing by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var outcome by remember { mutableStateOf<String?>(null) }
    var toRemove by remember { mutableStateOf<KeepVaultMember?>(null) }
    var confirmingDelete by remember { mutableStateOf(false) }

    // Load the directory once; a failed lookup leaves it empty.
    LaunchedEffect(Unit) {
        directory = attempt({}) { session.directoryLookup() } ?: emptyList()
    }

    // Only directory entries that are not already members can be added.
    val addable = directory.filter { entry -> entry.email !in current.members.map { it.email }.toSet() }

    // Whether an edit has anything to save is decided against the folder as it is now.
    val nameDirty = name.trim() != current.name
    val iconDirty = icon != current.icon
    // The title follows the saved name, not the text being edited.
    WorkSheet(
        title = current.name,
        doneLabel = stringResource(R.string.done),
        onDismiss = onDismiss,
    ) {
        ListSection(stringResource(R.string.keep_vault), Modifier.padding(horizontal = 16.dp)) {
            KeepVaultEdit(
                name = name,
                onName = { name = it },
                icon = icon,
                onIcon = { icon = it },
                saveNeeded = nameDirty || iconDirty,
                working = working,
                onSave = {
                    keepMembersSheetAct(scope, { working = it }, { outcome = it }) {
                        // Assigning the saved folder makes nameDirty and iconDirty false again,
                        // which turns off saveNeeded.
                        current = session.saveVault(current, name.trim(), icon)
                        onChanged()
                    }
                },
            )
        }

        // Who keeps the folder.
        ListSection(stringResource(R.string.keep_members), Modifier.padding(horizontal = 16.dp)) {
            current.members.forEachIndexed { index, member ->
                ListRow(divider = index < current.members.lastIndex) {
                    KeepMemberRow(
                        member = member,
                        signedIn = session.signedInAs,
                        danger = colors.danger,
                        disabled = working,
                        onRemove = { toRemove = member },
                    )
                }
            }
        }

        Column {
            ListSection(stringResource(R.string.keep_add), Modifier.padding(horizontal = 16.dp)) {
                KeepAddMember(
                    addable = addable,
                    danger = colors.danger,
                    selected = selected,
                    onSelect = { selected = it },
                    choosing = choosing,
                    onChoosing = { choosing = it },
                    busy = working,
                    onAdd = { entry ->
                        keepMembersSheetAct(scope, { working = it }, { outcome = it }) {
                            // Once current has the new member, that entry drops out of addable on
                            // the next recomposition.
                            current = session.addMember(current, entry)
                            onChanged()
                        }
                    },
                )
            }
            Text(
                stringResource(R.string.keep_members_footnote),
                Modifier.padding(horizontal = 32.dp, vertical = 6.dp),
                color = colors.secondary,
                style = StarlingsType.footnote,
            )
        }

        ListSection(null, Modifier.padding(horizontal = 16.dp)) {
            // The wording depends on recoveryWrapped, and keyVersion goes into either string.
            WorkNote(
                stringResource(
                    if (current.recoveryWrapped) R.string.keep_key_version_recoverable
                    else R.string.keep_key_version_unrecoverable,
                    current.keyVersion,
                ),
            )
            WorkActionRow(stringResource(R.string.keep_delete_vault_menu), { confirmingDelete = true }, !working, true)
        }

        // Set by keepMembersSheetAct and shown below every section until it is set again.
        outcome?.let {
            Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp)) {
                KeepErrorText(it)
            }
        }
    }

    // Copied into a val so the dialog and the action below keep this member after toRemove is
    // cleared.
    val victim = toRemove
    if (victim != null) {
        // Clearing toRemove first closes the dialog before the removal runs.
        val done = {
            toRemove = null
            keepMembersSheetAct(scope, { working = it }, { outcome = it }) {
                current = session.removeMember(current, victim)
                // Runs only after current already holds the reduced member list. This runs inside
                // the same action rather than through attempt, and onChanged is reached only if
                // both calls return.
                directory = session.directoryLookup()
                onChanged()
            }
        }
        AlertDialog(
            onDismissRequest = { toRemove = null },
            confirmButton = {
                TextButton(onClick = { done() }) {
                    Text(stringResource(R.string.keep_remove_and_rotate), color = colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { toRemove = null }) {
                    Text(stringResource(R.string.keep_cancel), color = colors.primary)
                }
            },
            title = {
                Text(
                    stringResource(R.string.keep_remove_title, victim.name),
                    color = colors.primary,
                    style = StarlingsType.headline,
                )
            },
            text = {
                Text(stringResource(R.string.keep_remove_message), color = colors.secondary, style = StarlingsType.body)
            },
            containerColor = colors.elevated,
        )
    }

    if (confirmingDelete) {
        val delete = {
            confirmingDelete = false
            keepMembersSheetAct(scope, { working = it }, { outcome = it }) {
                // onDeleted is reached only if deleteVault returns. current is not replaced,
                // because the folder is gone.
                session.deleteVault(current)
                onDeleted()
            }
        }
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = { delete() }) {
                    Text(stringResource(R.string.keep_delete_vault), color = colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) {
                    Text(stringResource(R.string.keep_cancel), color = colors.primary)
                }
            },
            title = {
                Text(
                    stringResource(R.string.keep_delete_vault_title, current.name),
                    color = colors.primary,
                    style = StarlingsType.headline,
                )
            },
            text = {
                Text(
                    stringResource(R.string.keep_delete_vault_message),
                    color = colors.secondary,
                    style = StarlingsType.body,
                )
            },
            containerColor = colors.elevated,
        )
    }
}
