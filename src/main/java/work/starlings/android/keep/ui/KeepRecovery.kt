/*
 * Renders the recovery-key section of a Keep screen and the two modal sheets reached from it.
 * KeepRecoverySections loads the session's recovery key once. It then shows a placeholder, a
 * summary of the held key with a link to the recover sheet, or a warning with a link to the
 * creation sheet. KeepRecoveryCeremony has the user pick two distinct holders from a directory,
 * asks the session to create the key, and shows the two returned shares until the user confirms
 * they are stored. KeepRecoverVaultSheet takes both shares back, opens the recovery private key
 * and the vault list, and joins vaults one at a time. All UI state is remembered locally in each
 * composable, and the session is the only object they share.
 */
package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import work.starlings.android.R
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepPrivateKey
import work.starlings.android.keep.KeepRecoveryVaultEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSheet

/**
 * Keep tab's recovery-key section: create or recover.
 */

@Composable
internal fun KeepRecoverySections(session: KeepSession) {
    val colors = Starlings.colors
    // These two flags decide whether each sheet is composed below the Column. Each sheet's
    // onDismiss resets its own flag, which removes the sheet from composition.
    val showCeremony = remember { mutableStateOf(false) }
    val showRecoverSheet = remember { mutableStateOf(false) }

    // Keyed on the session, so the effect reruns only for a different session object. The
    // recoveryLoaded check skips the fetch when the key has already been loaded.
    LaunchedEffect(session) {
        if (!session.recoveryLoaded) session.loadRecoveryKey()
    }

    Column {
        ListSection(header = stringResource(R.string.keep_recovery)) {
            val key = session.recoveryKey
            // The loaded check comes first, so a null key before loading shows placeholders
            // instead of the "none" warning and the create button.
            when {
                !session.recoveryLoaded -> WorkPlaceholderRows()

                key != null -> {
                    ListRow(divider = true) {
                        Text(
                            stringResource(
                                R.string.keep_recovery_held,
                                holders(key.holders), key.createdBy,
                                keepWhen(key.createdAt)
                            ),
                            color = colors.secondary, style = StarlingsType.footnote
                        )
                        // Counts vaults whose recoveryWrapped is false. For example, 5 vaults with
                        // 3 wrapped gives 2 in the uncovered text, while 0 selects the all-covered
                        // message.
                        val uncovered = session.vaults.count { !it.recoveryWrapped }
                        Text(
                            if (uncovered == 0) stringResource(R.string.keep_recovery_all_covered)
                            else stringResource(R.string.keep_recovery_uncovered, uncovered),
                            color = colors.secondary, style = StarlingsType.footnote
                        )
                    }
                    ListRow(divider = false) {
                        KeepLinkButton(
                            stringResource(R.string.keep_recover_menu),
                            Icons.Outlined.QrCodeScanner
                        ) { showRecoverSheet.value = true }
                    }
                }

                else -> {
                    ListRow(divider = true) {
                        Text(
                            stringResource(R.string.keep_recovery_none),
                            color = colors.danger, style = StarlingsType.footnote
                        )
                    }
                    ListRow(divider = false) {
                        KeepLinkButton(
                            stringResource(R.string.keep_recovery_create_menu),
                            Icons.Outlined.VpnKey
                        ) { showCeremony.value = true }
                    }
                }
            }
        }
        Text(
            stringResource(R.string.keep_recovery_footer),
            color = colors.secondary, style = StarlingsType.footnote,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
        )
    }

    // The sheets sit outside the Column, so they are composed alongside the section rather than
    // inside its list.
    if (showCeremony.value) {
        KeepRecoveryCeremony(session, onDismiss = { showCeremony.value = false })
    }
    if (showRecoverSheet.value) {
        KeepRecoverVaultSheet(session, onDismiss = { showRecoverSheet.value = false })
    }
}

/**
 * Joins holder names for the summary line. Exactly two names go through the localized "and"
 * string, for example "a" and "b". Any other count is comma-joined, so ["a","b","c"] gives "a, b,
 * c", one name stays as is, and an empty list gives an empty string.
 */
@Composable
private fun holders(list: List<String>): String =
    if (list.size == 2) stringResource(R.string.keep_recovery_and, list[0], list[1])
    else list.joinToString(", ")

/**
 * Generates a 2-of-2 recovery key for two chosen holders and shows both
 * shares once.
 */
@Composable
private fun KeepRecoveryCeremony(session: KeepSession, onDismiss: () -> Unit) {
    val colors = Starlings.colors

    // The directory stays empty until the effect below finishes, so the pickers have no choices at
    // first. The holders hold emails, and an empty string means not chosen. The shares stay null
    // until creation succeeds. The stored flag gates every way of leaving this sheet after the
    // shares are shown.
    val directory = remember { mutableStateOf<List<KeepDirectoryEntry>>(emptyList()) }
    val holderA = remember { mutableStateOf("") }
    val holderB = remember { mutableStateOf("") }
    val shares = remember { mutableStateOf<KeepSession.RecoveryShares?>(null) }
    val stored = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs once when the sheet enters composition. Cancellation is rethrown so that leaving the
    // sheet stops the coroutine. Any other failure yields an empty directory, which leaves nothing
    // to pick, so the generate button stays disabled.
    LaunchedEffect(Unit) {
        val all = try {
            session.client.directory()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        directory.value = all
        // The opening holder defaults to you when you are in the directory.
        session.me?.email?.let { mine ->
            if (holderA.value.isEmpty() && directory.value.any { it.email == mine }) {
                // Only fills an empty slot, so a holder the user has already chosen is not
                // overwritten.
                holderA.value = mine
            }
        }
    }

    val produced = shares.value
    // Before creation the header button reads Cancel and dismisses. After creation it reads Done
    // but does nothing until the stored toggle is on, so the shares cannot be closed away
    // unconfirmed through this button.
    WorkSheet(
        title = stringResource(R.string.keep_recovery_key),
        done = stringResource(if (produced == null) R.string.keep_cancel else R.string.done),
        onDone = {
            if (produced == null || stored.value) onDismiss()
        }
    ) {
        // Once shares exist, this branch draws only the warning, both shares and the confirmation.
        // The return at the end skips the holder pickers and the generate button.
        if (produced != null) {
            ListSection(modifier = Modifier.padding(horizontal = 16.dp)) {
                ListRow(divider = false) {
                    Text(
                        stringResource(R.string.keep_recovery_shown_once),
                        color = colors.danger, style = StarlingsType.footnote
                    )
                }
            }
            // The holder values passed here are emails, not display names, so each share header
            // names its holder by email.
            ShareSection(stringResource(R.string.keep_share_a), holderA.value, produced.a)
            ShareSection(stringResource(R.string.keep_share_b), holderB.value, produced.b)
            ListSection(modifier = Modifier.padding(horizontal = 16.dp)) {
                ListRow(divider = true) {
                    StarlingsToggle(
                        label = stringResource(R.string.keep_shares_stored),
                        checked = stored.value,
                        onCheckedChange = { stored.value = it }
                    )
                }
                ListRow(divider = false) {
                    // This second Done mirrors the header rule: it is enabled only after the
                    // stored toggle is on.
                    KeepAsyncButton(
                        stringResource(R.string.done), enabled = stored.value,
                        onClick = { onDismiss() }
                    )
                }
            }
            return@WorkSheet
        }

        Column {
            ListSection(
                header = stringResource(R.string.keep_holders),
                modifier = Modifier.padding(horizontal = 16.dp)
            ) {
                HolderPicker(
                    stringResource(R.string.keep_holder_a), holderA.value, directory.value
                ) { holderA.value = it }
                // Holder B's choices exclude holder A's email. If B is picked first and A is then
                // set to the same person, B keeps that value, and the generate button's inequality
                // check is what blocks the pair.
                HolderPicker(
                    stringResource(R.string.keep_holder_b), holderB.value,
                    directory.value.filter { it.email != holderA.value }
                ) { holderB.value = it }
                WorkNote(stringResource(R.string.keep_holders_footnote))
            }
        }

        error.value?.let {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp)) {
                KeepErrorText(it)
            }
        }

        ListSection(modifier = Modifier.padding(horizontal = 16.dp)) {
            ListRow(divider = false) {
                // Enabled only for two non-empty, different emails. For example, A="x@", B="" is
                // disabled, and A="x@", B="x@" is also disabled.
                KeepAsyncButton(
                    stringResource(R.string.keep_generate_publish),
                    icon = Icons.Outlined.VpnKey,
                    enabled = holderA.value.isNotEmpty() && holderB.value.isNotEmpty()
                            && holderA.value != holderB.value
                ) {
                    // Clears any earlier error so that a retry starts clean.
                    error.value = null
                    try {
                        // The actor key is requested before creation and its result is not used
                        // here. If this call throws, createRecoveryKey is never reached and the
                        // message lands in error.
                        session.actorKey()
                        // Setting shares switches the sheet to the share view on the next
                        // recomposition.
                        shares.value = session.createRecoveryKey(
                            listOf(holderA.value, holderB.value)
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error.value = e.message
                    }
                }
            }
        }
    }
}

/** A teammate picker over the directory. */
@Composable
private fun HolderPicker(
    label: String,
    chosen: String,
    directory: List<KeepDirectoryEntry>,
    onChoose: (String) -> Unit
) {
    // Shows the chosen person's name by looking up their email in the given directory. If the
    // email is not found, including the empty "not chosen" value, the row shows the choose prompt.
    val colors = Starlings.colors
    val open = remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the labeled row, so the menu opens at the row's top start.
    Box(contentAlignment = Alignment.TopStart) {
        WorkLabeledRow(
            label = label,
            value = directory.firstOrNull { it.email == chosen }?.name
                ?: stringResource(R.string.keep_choose),
            onClick = { open.value = true }
        )
        DropdownMenu(
            expanded = open.value, onDismissRequest = { open.value = false },
            containerColor = colors.elevated
        ) {
            // Lists every directory entry, and choosing one reports its email and closes the menu.
            // Only the entry whose email equals the chosen one gets a check mark.
            directory.forEach { person ->
                DropdownMenuItem(
                    text = { Text(person.name, color = colors.primary, style = StarlingsType.body) },
                    onClick = {
                        onChoose(person.email)
                        open.value = false
                    },
                    trailingIcon = if (person.email == chosen) {
                        {
                            Icon(Icons.Filled.Check, contentDescription = null, tint = colors.accent)
                        }
                    } else null
                )
            }
        }
    }
}

/**
 * Shows one share under a header that combines the share title and the holder. The value is drawn
 * in a selectable monospace text and is paired with a copy action that passes the context, title
 * and value to copySecret. The copy label uses the title lowercased.
 */
@Composable
private fun ShareSection(title: String, holder: String, value: String) {
    val colors = Starlings.colors
    val context = LocalContext.current
    ListSection(
        header = stringResource(R.string.keep_share_holder, title, holder),
        modifier = Modifier.padding(horizontal = 16.dp)
    ) {
        ListRow(divider = true) {
            SelectionContainer {
                Text(
                    value, color = colors.primary,
                    style = StarlingsType.footnote.copy(fontFamily = FontFamily.Monospace)
                )
            }
        }
        ListRow(divider = false) {
            KeepLinkButton(
                stringResource(R.string.keep_copy_share, title.lowercase()),
                Icons.Outlined.ContentCopy
            ) { copySecret(context, title, value) }
        }
    }
}

/**
 * Both shares open the recovery private key; then each listed vault can be
 * joined with it.
 */
@Composable
private fun KeepRecoverVaultSheet(session: KeepSession, onDismiss: () -> Unit) {
    val colors = Starlings.colors
    // The shares are the user's pasted text. The key stays null until both shares open it, and
    // that null value selects the paste phase. The joined set records ids joined in this sheet.
    // The busy flag is shared by the open button and every join button.
    val shareA = remember { mutableStateOf("") }
    val shareB = remember { mutableStateOf("") }
    val key = remember { mutableStateOf<KeepPrivateKey?>(null) }
    val entries = remember { mutableStateOf<List<KeepRecoveryVaultEntry>>(emptyList()) }
    val joined = remember { mutableStateOf<Set<String>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the click lambda, where the message is needed.
    val wrongShares = stringResource(R.string.keep_shares_wrong)

    // Unlike the ceremony, the header Done dismisses in either phase without any confirmation.
    WorkSheet(
        title = stringResource(R.string.keep_recover_title),
        done = stringResource(R.string.done),
        onDone = onDismiss
    ) {
        val opened = key.value
        if (opened == null) {
            Column {
                ListSection(
                    header = stringResource(R.string.keep_shares),
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) {
                    WorkNote(stringResource(R.string.keep_paste_shares))
                    ListRow(divider = true) {
                        KeepSecretField(stringResource(R.string.keep_share_a), shareA.value, {
                            shareA.value = it
                        })
                    }
                    ListRow(divider = true) {
                        KeepSecretField(stringResource(R.string.keep_share_b), shareB.value, {
                            shareB.value = it
                        })
                    }
                    ListRow(divider = false) {
                        // Requires both shares and no action in flight. The busy flag keeps a
                        // second tap from starting another open while one is running.
                        KeepAsyncButton(
                            stringResource(R.string.keep_open_recovery_key),
                            icon = Icons.Outlined.Key,
                            enabled = shareA.value.isNotEmpty() && shareB.value.isNotEmpty() && !busy.value
                        ) {
                            error.value = null
                            busy.value = true
                            try {
                                // The vault list is fetched before the key is set: setting it
                                // swaps this button out, which cancels its scope. Any failure
                                // other than cancellation from either call is reported as wrong
                                // shares.
                                val opened = session.recoveryPrivateKey(shareA.value, shareB.value)
                                entries.value = session.recoveryVaults()
                                key.value = opened
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                error.value = wrongShares
                            } finally {
                                // The finally block resets busy on success, failure and
                                // cancellation alike, so the button is re-enabled if the sheet
                                // stays.
                                busy.value = false
                            }
                        }
                    }
                }
                Text(
                    stringResource(R.string.keep_recover_footer),
                    color = colors.secondary, style = StarlingsType.footnote,
                    modifier = Modifier.padding(horizontal = 32.dp, vertical = 6.dp)
                )
            }
        } else {
            ListSection(
                header = stringResource(R.string.keep_recovery_vaults),
                modifier = Modifier.padding(horizontal = 16.dp)
            ) {
                // An empty vault list still shows the section, with a "none" note in place of
                // rows.
                if (entries.value.isEmpty()) WorkNote(stringResource(R.string.keep_none))
                entries.value.forEachIndexed { index, entry ->
                    ListRow(divider = index < entries.value.lastIndex) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                vaultIcon(entry.icon), contentDescription = null,
                                modifier = Modifier.size(20.dp), tint = colors.secondary
                            )
                            Box(Modifier.width(10.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(entry.name, color = colors.primary, style = StarlingsType.body)
                                Text(
                                    if (entry.members.isEmpty()) stringResource(R.string.keep_no_members)
                                    else entry.members.joinToString(", "),
                                    color = colors.secondary, style = StarlingsType.footnote
                                )
                            }
                            when {
                                joined.value.contains(entry.id) -> Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Filled.Check, contentDescription = null,
                                        modifier = Modifier.size(14.dp), tint = colors.secondary
                                    )
                                    Text(
                                        stringResource(R.string.keep_joined),
                                        color = colors.secondary, style = StarlingsType.footnote
                                    )
                                }
                                (session.me?.email ?: "") in entry.members -> Text(
                                    stringResource(R.string.keep_member),
                                    color = colors.secondary, style = StarlingsType.footnote
                                )
                                else -> KeepAsyncButton(
                                    stringResource(R.string.keep_join),
                                    enabled = !busy.value
                                ) {
                                    error.value = null
                                    busy.value = true
                                    try {
                                        // The opened private key from the first phase is passed to
                                        // each join. A failure leaves the row's join button in
                                        // place so the user can retry.
                                        session.recover(entry, opened)
                                        // A new set is assigned rather than mutating the old one,
                                        // so the state change triggers recomposition and the row
                                        // switches to its joined label.
                                        joined.value = joined.value + entry.id
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        error.value = e.message
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The error text sits below both phases, so a failed open or a failed join shows in the
        // same place. Each action clears it when it starts.
        error.value?.let {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp)) {
                KeepErrorText(it)
            }
        }
    }
}
