package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSheet
import work.starlings.android.workspace.work.localKindNames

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
    var grantedEmails by remember { mutableStateOf(emptySet<String>()) }
    var recoveryEnrolled by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The Unit key runs this once when the sheet enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // The directory offers everyone but the caller to share with.
        val caller = session.me?.email
        // A failed directory load is not reported; it leaves the list empty, which shows the
        // nobody-enrolled note. If the caller is unknown, nobody is filtered out.
        entries = attempt({}) { session.listDirectory() }.orEmpty().filter { it.email != caller }
        // Any failure or a null status counts as not enrolled, so the sheet shows the warning
        // rather than blocking creation. Until this line runs, the value stays null and Create
        // stays disabled.
        recoveryEnrolled = attempt({}) { session.recoveryStatus() } != null
    }

    // Create needs the recovery check to have finished, whether it found enrollment or not. A
    // false result still allows creating. The busy flag stops a second submission while one is in
    // flight.
    val canCreate = name.isNotBlank() && recoveryEnrolled != null && !busy

    fun create() {
        busy = true
        // Clears the previous attempt's message so a retry starts without a stale error.
        error = null
        scope.launch {
            attempt({ error = it }) {
                val created = session.createVault(
                    name = name,
                    icon = icon,
                    project = project,
                    grantedEmails = grantedEmails,
                )
                // This runs inside attempt, so an exception thrown by onCreated is shown as a
                // creation error too.
                onCreated(created)
            }
            // Reached after both success and a reported failure, because attempt does not throw
            // for them. Cancellation skips it.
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
                    placeholder = stringResource(R.string.keep_project_id, localKindNames.current.project.singular),
                )
            }
        }
        ListSection(
            header = stringResource(R.string.keep_icon),
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            KeepIconPicker(
                selected = icon,
                onSelected = { icon = it },
            )
        }
        ListSection(
            header = stringResource(R.string.keep_members),
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            if (entries.isEmpty()) WorkNote(stringResource(R.string.keep_nobody_enrolled))
            entries.forEachIndexed { index, entry ->
                ListRow(divider = index < entries.lastIndex) {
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
private suspend fun <T> attempt(onError: (String?) -> Unit, block: suspend () -> T): T? =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e.message)
        null
    }
