/*
 * Compose sheets for creating a vault, managing an existing vault's name, icon, members and
 * deletion, and viewing a vault's activity trail, all driven by a KeepSession. Each sheet keeps
 * its form in remembered state, loads directory, recovery or audit data once in a LaunchedEffect,
 * and runs session calls on a scope from rememberCoroutineScope. Exceptions pass through attempt,
 * which turns them into a message shown under the form instead of letting them escape. The members
 * sheet sends every action through keepMembersSheetAct, so one working flag disables its controls
 * until the call returns. After each successful change, that sheet replaces its local copy of the
 * vault with the session's result and calls back to the host.
 */
package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.keep.KeepAuditEvent
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.keep.KeepVaultMember
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSheet
import work.starlings.android.workspace.work.LocalKindNames

/**
 * The new-vault sheet: the vault's name and chosen icon, the project id, and
 * the directory members granted access at creation. Creating a vault while
 * recovery is not enrolled is allowed but flagged.
 */
@Composable
fun KeepNewVaultSheet(
    session: KeepSession,
    onDismiss: () -> Unit,
    onCreated: (KeepVaultDetail) -> Unit,
) {
    val starlings = Starlings.colors
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var icon by remember { mutableStateOf<String?>(null) }
    var project by remember { mutableStateOf("") }
    var entries by remember { mutableStateOf<List<KeepDirectoryEntry>>(emptyList()) }
    // Holds emails rather than entries. At create time the loaded entries are filtered by this
    // set, so a ticked email is sent only while its entry is still in the loaded list.
    var grantedEmails by remember { mutableStateOf(emptySet<String>()) }
    // Null means the recovery check has not finished. Through canCreate this blocks creation until
    // the check resolves, and a definite false shows the warning section.
    var recoveryEnrolled by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The directory offers everyone but the caller to share with.
        val caller = session.me?.email
        // A failed directory lookup makes attempt return null, so the list becomes empty and the
        // members section shows the nobody-enrolled note.
        entries = attempt({}) { session.client.directory() }.orEmpty().filter { it.email != caller }
        // Runs only after the directory call returns. A thrown lookup also makes attempt return
        // null, so an error reads as not enrolled: null != null is false, and the warning appears.
        recoveryEnrolled = attempt({}) { session.client.recoveryKey() } != null
    }

    // Create stays disabled while the name is blank, while the recovery check is pending, and
    // while a request runs. For example, a name of "  " fails isNotBlank.
    val canCreate = name.isNotBlank() && recoveryEnrolled != null && !busy

    fun create() {
        // Setting busy and clearing the old error before launching turns the confirm button off
        // and removes a stale message while the request runs.
        busy = true
        error = null
        scope.launch {
            // Any failure message lands in error. onCreated runs inside the same attempt, so an
            // exception thrown by the host's callback is also shown here.
            attempt({ error = it }) {
                // A project id of "  " trims to empty and is sent as null. The members sent are
                // the loaded entries whose email is ticked.
                val created = session.createVault(
                    name = name,
                    icon = icon,
                    projectId = project.trim().ifEmpty { null },
                    members = entries.filter { it.email in grantedEmails },
                )
                onCreated(created)
            }
            // Reached after success or after a handled failure. A cancellation rethrown by attempt
            // skips it.
            busy = false
        }
    }

    WorkSheet(
        heading = stringResource(R.string.keep_new_vault),
        cancelLabel = stringResource(R.string.keep_cancel),
        onCancel = onDismiss,
        confirmLabel = stringResource(R.string.keep_create),
        confirmEnabled = canCreate,
        onConfirm = { create() },
    ) {
        ListSection(header = null, modifier = Modifier.padding(horizontal = 16.dp)) {
            ListRow(divider = true) {
                StarlingsField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = stringResource(R.string.keep_name),
                )
            }
            ListRow {
                StarlingsField(
                    value = project,
                    onValueChange = { project = it },
                    placeholder = stringResource(R.string.keep_project_id, LocalKindNames.current.project.singular),
                )
            }
        }
        ListSection(
            header = stringResource(R.string.keep_icon),
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            KeepIconPicker(
                icon = icon,
                onChange = { icon = it },
            )
        }
        ListSection(
            header = stringResource(R.string.keep_members),
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            // Shown when the lookup failed or when the directory held only the caller.
            if (entries.isEmpty()) WorkNote(stringResource(R.string.keep_nobody_enrolled))
            // The last row omits its divider: with three entries, indices 0 and 1 get dividers and
            // index 2 does not.
            entries.forEachIndexed { index, entry ->
                ListRow(divider = index < entries.lastIndex) {
                    // Toggling adds this entry's email to grantedEmails or removes it, and create
                    // filters entries by that set.
                    StarlingsToggle(
                        label = "${entry.name}\n${entry.email}",
                        checked = entry.email in grantedEmails,
                        onCheckedChange = {
                            grantedEmails = if (it) grantedEmails + entry.email
                            else grantedEmails - entry.email
                        },
                    )
                }
            }
        }
        // Only a definite false shows the warning; the pending null state shows nothing.
        if (recoveryEnrolled == false) {
            ListSection(header = null, modifier = Modifier.padding(horizontal = 16.dp)) {
                ListRow {
                    // Without enrolled recovery the vault can still be created, but the user is warned.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.WarningAmber,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = starlings.secondary,
                        )
                        Text(
                            text = stringResource(R.string.keep_no_recovery),
                            style = StarlingsType.footnote,
                            color = starlings.primary,
                        )
                    }
                }
            }
        }
        // error is cleared only when the next create starts, so a failure message stays visible
        // while the user edits.
        error?.let {
            Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp)) {
                KeepErrorText(it)
            }
        }
    }
}

/**
 * Runs a block and reports a failure's message instead of throwing, returning
 * null; cancellation is not a failure and is re-thrown.
 */
internal suspend fun <T> attempt(onError: (String?) -> Unit, block: suspend () -> T): T? =
    try {
        // Only Exception subclasses are caught; an Error thrown by block propagates unchanged.
        block()
    } catch (e: CancellationException) {
        // This catch comes first because CancellationException is itself an Exception, and
        // catching it below would hide coroutine cancellation from the caller.
        throw e
    } catch (e: Exception) {
        // The message may be null. Callers that pass {} drop it. For a nullable T, the returned
        // null then stands both for a failure and for a null result.
        onError(e.message)
        null
    }

/**
 * Manages an existing vault: renaming it, changing its icon, granting and revoking members, and
 * deleting it, plus a note on its key version. current is the sheet's own copy of the vault, and
 * each session result replaces it. Lists, dirty checks and later calls therefore use the latest
 * state rather than the vault passed in. Every action goes through keepMembersSheetAct and shares
 * the working and outcome state. onChanged fires after edits, grants and revokes, and onDeleted
 * fires after deletion.
 */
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
    // Remembered without a key, so a different vault argument on recomposition does not reset it.
    // Only the session results below replace it.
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
        directory = attempt({}) { session.client.directory() } ?: emptyList()
    }

    // Only directory entries that are not already members can be added.
    val addable = directory.filter { entry -> entry.email !in current.members.map { it.email }.toSet() }

    // Whether an edit has anything to save is decided against the folder as it is now.
    val nameDirty = name.trim() != current.name
    val iconDirty = icon != current.icon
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
                        // The project id is passed back unchanged, since only name and icon are
                        // edited here. Once the result replaces current, both dirty flags turn
                        // false when the saved values match the fields.
                        current = session.updateVault(current, name.trim(), icon, current.projectId)
                        onChanged()
                    }
                },
            )
        }

        // Who keeps the folder.
        ListSection(stringResource(R.string.keep_members), Modifier.padding(horizontal = 16.dp)) {
            current.members.forEachIndexed { index, member ->
                ListRow(divider = index < current.members.lastIndex) {
                    // removing receives the shared working flag, so every remove button is
                    // disabled while any action runs.
                    KeepMembersSheetRow(
                        member = member,
                        session = session,
                        removing = working,
                        vault = current,
                        palette = colors,
                        onRemoveTarget = { toRemove = it },
                    )
                }
            }
        }

        Column {
            ListSection(stringResource(R.string.keep_add), Modifier.padding(horizontal = 16.dp)) {
                // busy is also the shared working flag. choosing and selected are held by this
                // sheet, so the dropdown's state survives recomposition.
                KeepAddMember(
                    addable = addable,
                    selected = selected,
                    onSelect = { selected = it },
                    choosing = choosing,
                    onChoosing = { choosing = it },
                    busy = working,
                    onAdd = { entry ->
                        keepMembersSheetAct(scope, { working = it }, { outcome = it }) {
                            // selected is cleared only after the grant succeeds. On failure the
                            // pick stays, ready for another attempt.
                            current = session.grant(current, entry)
                            selected = null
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
            // The note's wording depends on current.recoveryWrapped, and both wordings include
            // current.keyVersion.
            WorkNote(
                stringResource(
                    if (current.recoveryWrapped) R.string.keep_key_version_recoverable
                    else R.string.keep_key_version_unrecoverable,
                    current.keyVersion,
                ),
            )
            // This only opens the confirmation dialog, and it is disabled while another action
            // runs.
            WorkActionRow(stringResource(R.string.keep_delete_vault_menu), { confirmingDelete = true }, !working, true)
        }

        outcome?.let {
            Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp)) {
                KeepErrorText(it)
            }
        }
    }

    // Copied to a local so the null check smart-casts, and so the revoke below keeps the chosen
    // member after toRemove is cleared.
    val victim = toRemove
    if (victim != null) {
        // toRemove is cleared first so the dialog closes as the request starts; victim still holds
        // the member.
        val done = {
            toRemove = null
            keepMembersSheetAct(scope, { working = it }, { outcome = it }) {
                // The loaded directory is passed to revoke with the removed email, and the
                // directory is then fetched again. If that second call throws, current already
                // holds the revoked vault, but onChanged is skipped and the message becomes the
                // outcome.
                current = session.revoke(current, victim.email, directory)
                directory = session.client.directory()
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
        // The confirmation closes before the request starts. A failure appears as the outcome text
        // inside the sheet, and the sheet stays open.
        val delete = {
            confirmingDelete = false
            keepMembersSheetAct(scope, { working = it }, { outcome = it }) {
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

// Row of one member in the members sheet. A remove action is offered for every member except
// the signed-in user, as long as the vault keeps at least one other member.
@Composable
private fun KeepMembersSheetRow(
    member: KeepVaultMember,
    session: KeepSession,
    removing: Boolean,
    vault: KeepVaultDetail,
    palette: StarlingsPalette,
    onRemoveTarget: (KeepVaultMember?) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = member.name,
                style = StarlingsType.body,
                color = palette.primary,
            )
            Text(
                text = stringResource(
                    R.string.keep_member_line,
                    member.email,
                    member.grantedBy,
                ),
                style = StarlingsType.footnote,
                color = palette.secondary,
            )
        }
        // If a is signed in and the members are a and b, only b gets a remove button. Once a vault
        // has a single member, no row offers removal.
        if (member.email != session.me?.email && vault.members.size > 1) {
            // Inside its own initializer the name still refers to the parameter, so the cached
            // lambda calls the caller's callback with this member. It is rebuilt only when member
            // changes.
            val onRemoveTarget = remember(member) {
                { onRemoveTarget(member) }
            }
            TextButton(
                onClick = onRemoveTarget,
                enabled = !removing,
            ) {
                Text(
                    text = stringResource(R.string.keep_remove),
                    color = palette.accent,
                )
            }
        }
    }
}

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
    if (list.isEmpty()) {
        WorkNote(stringResource(R.string.keep_everyone_member))
    } else {
        Box(contentAlignment = Alignment.TopStart) {
            WorkLabeledRow(
                stringResource(R.string.keep_person),
                selectedMember.value?.let { "${it.name} (${it.email})" } ?: stringResource(R.string.keep_choose),
                { setMenuOpen(menuOpen, true) },
            )
            DropdownMenu(
                expanded = isMenuOpen(menuOpen),
                onDismissRequest = { setMenuOpen(menuOpen, false) },
                containerColor = palette.elevated,
            ) {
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
    Text(
        stringResource(R.string.keep_delete_vault_title, detail.name, detail.items.size),
        color = palette.primary,
        style = StarlingsType.headline,
    )
}

/**
 * A vault's activity trail: who did what. Failures while loading are ignored and shown as an empty trail.
 */
@Composable
fun KeepActivitySheet(session: KeepSession, vaultId: String, onDismiss: () -> Unit) {
    val c = Starlings.colors
    // Null marks loading and shows placeholder rows until the first result arrives.
    val events = remember { mutableStateOf<List<KeepAuditEvent>?>(null) }
    // Keyed on vaultId, so a different vault reloads the trail. The previous events stay on screen
    // until the new list is assigned.
    LaunchedEffect(vaultId) {
        events.value = attempt({}) { session.client.audit(vaultId) } ?: emptyList()
    }
    WorkSheet(stringResource(R.string.keep_activity), stringResource(R.string.done), onDismiss) {
        ListSection(null, Modifier.padding(horizontal = 16.dp)) {
            val evts = events.value
            when {
                evts == null -> WorkPlaceholderRows()
                evts.isEmpty() -> WorkNote(stringResource(R.string.keep_nothing_yet))
                else -> evts.forEachIndexed { i, e ->
                    ListRow(divider = i < evts.lastIndex) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The event kind is shown as-is in monospace, followed by the item
                            // name only when the event has one.
                            Text(e.kind, color = c.primary, style = StarlingsType.footnote.copy(fontFamily = FontFamily.Monospace))
                            e.itemName?.let { Text(it, color = c.primary, style = StarlingsType.body) }
                        }
                        // createdAt passes through keepWhen before it fills the actor line.
                        Text(
                            stringResource(R.string.keep_event_line, e.actor, keepWhen(e.createdAt)),
                            color = c.secondary, style = StarlingsType.footnote,
                        )
                    }
                }
            }
        }
    }
}

/** The vault's name and icon, with a save action while either differs from the saved vault. */
@Composable
private fun KeepVaultEdit(
    name: String,
    onName: (String) -> Unit,
    icon: String?,
    onIcon: (String?) -> Unit,
    saveNeeded: Boolean,
    working: Boolean,
    onSave: () -> Unit,
) {
    ListRow(divider = true) {
        StarlingsField(value = name, onValueChange = onName, placeholder = stringResource(R.string.keep_name))
    }
    KeepIconPicker(icon = icon, onChange = onIcon)
    if (saveNeeded) {
        // Enabled only for a non-blank name while no action runs. A name of spaces therefore still
        // shows the row, because it differs from the saved name, but keeps it disabled.
        WorkActionRow(stringResource(R.string.keep_save), onSave, name.isNotBlank() && !working, primary = true, dockAbove = true)
    }
}

/** Picks a person from the directory who is not yet a member, and adds them. */
@Composable
private fun KeepAddMember(
    addable: List<KeepDirectoryEntry>,
    selected: KeepDirectoryEntry?,
    onSelect: (KeepDirectoryEntry) -> Unit,
    choosing: Boolean,
    onChoosing: (Boolean) -> Unit,
    busy: Boolean,
    onAdd: (KeepDirectoryEntry) -> Unit,
) {
    val palette = Starlings.colors
    // Returns before drawing the picker and add button when nobody is left to add.
    if (addable.isEmpty()) {
        WorkNote(stringResource(R.string.keep_everyone_member))
        return
    }
    Box(contentAlignment = Alignment.TopStart) {
        WorkLabeledRow(
            stringResource(R.string.keep_person),
            selected?.let { "${it.name} (${it.email})" } ?: stringResource(R.string.keep_choose),
        ) { onChoosing(true) }
        // choosing is owned by the caller. Picking an item reports the selection and closes the
        // menu.
        DropdownMenu(expanded = choosing, onDismissRequest = { onChoosing(false) }, containerColor = palette.elevated) {
            addable.forEach { entry ->
                DropdownMenuItem(
                    text = { Text("${entry.name} (${entry.email})", color = palette.primary, style = StarlingsType.body) },
                    onClick = {
                        onSelect(entry)
                        onChoosing(false)
                    },
                )
            }
        }
    }
    ListRow {
        KeepLinkButton(stringResource(R.string.keep_add), Icons.Outlined.PersonAdd) {
            // Ignores taps while busy or when nothing is picked. The caller clears selected after
            // a successful grant.
            if (!busy) selected?.let(onAdd)
        }
    }
}

/** Runs one members-sheet action: working while it runs, its failure as the outcome. */
private fun keepMembersSheetAct(
    scope: CoroutineScope,
    setWorking: (Boolean) -> Unit,
    setOutcome: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    // Both setters run synchronously before the coroutine starts, so controls disable and the
    // previous message clears as soon as the action is requested.
    setWorking(true)
    setOutcome(null)
    scope.launch {
        // A failure's message, possibly null, becomes the outcome; success leaves the outcome
        // cleared.
        attempt(setOutcome) { block() }
        // Runs after success or after a handled failure. If the coroutine is cancelled, attempt
        // rethrows and working is not reset.
        setWorking(false)
    }
}

fun keepMembersDetail(state: MutableState<KeepVaultDetail>): KeepVaultDetail = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun act(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, block: suspend () -> Unit) =
    keepMembersSheetAct(scope, { busy.value = it }, { status.value = it.orEmpty() }, block)

fun setSelectedMember(state: MutableState<KeepDirectoryEntry?>, entry: KeepDirectoryEntry) {
    state.value = entry
}

/** Adds [entry] to the chosen members and clears the pick. */
private suspend fun addMemberAction(
    session: KeepSession,
    entry: KeepDirectoryEntry,
    onAdd: () -> Unit,
    members: MutableState<List<KeepDirectoryEntry>>,
    selectedMember: MutableState<KeepDirectoryEntry?>,
) {
    members.value = members.value + entry
    selectedMember.value = null
    onAdd()
}
