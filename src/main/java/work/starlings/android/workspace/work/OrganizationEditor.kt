/*
 * Shows a sheet for editing an organization and a dialog for confirming its deletion. The editor
 * copies the detail into a draft, replaces that draft with a new value on every keystroke or
 * toggle, and on save sends a patch built against the starting draft through the store. It then
 * passes the returned detail to onSaved. The dialog only reports the user's choice through its two
 * callbacks.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmSubjectDetailWire

@Composable
fun OrganizationEditorSheet(
    store: WorkStore,
    detail: CrmSubjectDetailWire,
    onDismiss: () -> Unit,
    onSaved: (CrmSubjectDetailWire) -> Unit,
) {
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // Keyed by detail.id, so a different organization resets both the baseline and the draft,
    // while the same id with new contents keeps the old baseline that patch compares against.
    val initial = remember(detail.id) { OrganizationDraft.of(detail) }
    var draft by remember(detail.id) { mutableStateOf(initial) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun save() {
        // Ignores a second tap while a request is in flight and refuses drafts that fail canSave,
        // matching the disabled action button.
        if (saving || !draft.canSave) return
        val patch = draft.patch(initial) ?: run {
            // No patch to send — just close.
            onDismiss()
            return
        }
        // Set before launching so the next recomposition disables the action and shows the saving
        // label.
        saving = true
        scope.launch {
            try {
                onSaved(store.updateOrganization(detail.id, patch))
            } catch (failure: Exception) {
                // Cancellation is rethrown so that leaving composition cancels the coroutine
                // instead of showing an error message.
                if (failure is CancellationException) throw failure
                error = workMessage(failure)
            } finally {
                // Runs on success, failure and cancellation alike, so the action never stays stuck
                // in the saving state.
                saving = false
            }
        }
    }

    WorkSheet(
        title = resources.getString(R.string.work_edit_organization),
        closeLabel = resources.getString(R.string.work_close),
        onDismiss = onDismiss,
        actionLabel = resources.getString(if (saving) R.string.work_saving else R.string.work_save),
        actionEnabled = !saving && draft.canSave,
        onAction = ::save,
    ) {
        WorkSection {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                StarlingsField(
                    value = draft.name,
                    onValueChange = { draft = draft.copy(name = it.replace('\n', ' ')) },
                    label = resources.getString(R.string.work_field_name) + " *",
                    capitalization = KeyboardCapitalization.Words,
                )
            }
        }

        WorkSection {
            // Fields appear in the enum's declaration order, with a divider only between
            // neighbours, none before the first.
            OrganizationDraft.Field.entries.forEachIndexed { index, field ->
                if (index > 0) WorkDivider()
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    StarlingsField(
                        value = draft.value(field),
                        onValueChange = { draft = draft.with(field, if (field.isLong) it else it.replace('\n', ' ')) },
                        label = resources.getString(field.label),
                        keyboardType = if (field.isUrl) KeyboardType.Uri else KeyboardType.Text,
                        capitalization = if (field.isUrl || field == OrganizationDraft.Field.DOMAIN) KeyboardCapitalization.None else KeyboardCapitalization.Words,
                        singleLine = !field.isLong,
                        maxLines = if (field.isLong) 6 else 1,
                    )
                }
            }
        }

        WorkSection {
            OrganizationDraft.Flag.entries.forEachIndexed { index, flag ->
                if (index > 0) WorkDivider()
                // Each toggle writes through draft.with, so flags join the same patch as the text
                // fields.
                StarlingsToggle(
                    label = resources.getString(flag.label),
                    checked = draft.flag(flag),
                    onCheckedChange = { draft = draft.with(flag, it) },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
        }

        // Appears only after a failed save and stays until another failure replaces it.
        error?.let { WorkSection { WorkErrorNotice(it) } }
    }
}

@Composable
fun OrganizationDeleteDialog(name: String, onDismiss: () -> Unit, onDelete: () -> Unit) {
    val colors = Starlings.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDelete) { Text(stringResource(R.string.work_delete), color = colors.danger) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.work_cancel), color = colors.primary) }
        },
        title = {
            Text(stringResource(R.string.work_delete_title, name), color = colors.primary, style = StarlingsType.headline)
        },
        text = {
            Text(stringResource(R.string.work_organization_delete_message), color = colors.secondary, style = StarlingsType.body)
        },
        containerColor = colors.elevated,
    )
}
