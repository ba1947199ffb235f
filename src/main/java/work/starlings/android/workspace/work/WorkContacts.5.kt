package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkNote
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.contracts.CoreMergeResponseData
import work.starlings.contracts.CrmContactDetail

private fun textOf(value: MutableState<CrmContactDetail?>): CrmContactDetail? = value.value

private fun textOf(value: MutableState<String>): String = value.value

private fun userAddressOf(value: MutableState<Int>): Int = value.value

private fun setIntOf(value: MutableState<Int>, to: Int) { value.value = to }

private fun isEditOpen(value: MutableState<Boolean>): Boolean = value.value

private fun setEditOpen(value: MutableState<Boolean>, to: Boolean) { value.value = to }

private fun isMergeOpen(value: MutableState<Boolean>): Boolean = value.value

private fun setMergeOpen(value: MutableState<Boolean>, to: Boolean) { value.value = to }

private fun isDeleteOpen(value: MutableState<Boolean>): Boolean = value.value

private fun setDeleteOpen(value: MutableState<Boolean>, to: Boolean) { value.value = to }

private fun isDeleting(value: MutableState<Boolean>): Boolean = value.value

private fun setDeleting(value: MutableState<Boolean>, to: Boolean) { value.value = to }

/** The id of the contact shown in place of the one opened, once a merge kept another. */
private fun survivorIdOf(value: MutableState<String>): String = value.value

/** Applies a finished merge: repoints recents at the kept contact and reloads. */
private fun onMergeAnswered(
    store: WorkStore,
    detail: CrmContactDetail,
    mergeOpen: MutableState<Boolean>,
    present: Context,
    survivorId: MutableState<String>,
    loadTick: MutableState<Int>,
    answer: CoreMergeResponseData,
) {
    // The merge dialog closes first, before recents and the shown id change.
    mergeOpen.value = false
    val contact = answer.kept
    val email = store.selfEmail.orEmpty()
    // Every id folded into the kept contact is repointed in the recents of the signed-in email,
    // which is empty when selfEmail is null.
    for (id in ContactMerge.mergedAway(answer)) {
        HomeRecents.replace(present, email, id)
    }
    val survivor = ContactMerge.survivor(detail.id, contact)
    // When no survivor id comes back, the contact being shown stays as it was.
    if (survivor != null) {
        survivorId.value = survivor
    }
    // Bumping the tick re-fires the load, so the screen refetches after the merge.
    loadTick.value += 1
}

/**
 * Closes the delete dialog and starts at most one delete of the contact.
 */
private fun onDeleteConfirmed(
    scope: CoroutineScope,
    deleteOpen: MutableState<Boolean>,
    withdrawn: MutableState<Boolean>,
    store: WorkStore,
    detail: CrmContactDetail,
    onClose: () -> Unit,
    loadTick: MutableState<Int>,
) {
    // The dialog closes on every confirm, even when a delete is already running.
    deleteOpen.value = false
    // The flag is set before the coroutine starts, so a second confirm while a delete is running
    // returns here and never launches another delete.
    if (withdrawn.value) return
    withdrawn.value = true
    scope.launch { contactDeleteBlock(store, detail, onClose, loadTick, withdrawn) }
}

/**
 * A failure notice that says what went wrong ([message]) and offers Retry, re-firing the load.
 */
@Composable
private fun ColumnScope.contactRetryNotice(
    message: String,
    strings: Resources,
    loadTick: MutableState<Int>,
) {
    WorkErrorNotice(
        message = message,
        retryLabel = strings.getString(R.string.work_retry),
        onRetry = { loadTick.value += 1 },
    )
}

/**
 * Opens the mail app addressed to [email]; any failure to start it is ignored.
 */
private fun openMail(context: Context, email: String) {
    // runCatching swallows the failure when no app handles mailto, so the tap does nothing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
    }
}

@Composable
private fun ColumnScope.contactInteractions(
    detail: CrmContactDetail,
    palette: StarlingsPalette,
    strings: Resources,
) {
    // The note shows only for an empty list; the loop below then draws nothing.
    if (detail.interactions.isEmpty()) {
        WorkNote(text = stringResource(R.string.work_no_calls))
    }
    detail.interactions.forEachIndexed { index, note ->
        if (index > 0) WorkDivider()
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A title that is blank after trimming shows the untitled label.
            Text(
                text = note.title.trim().ifEmpty { strings.getString(R.string.work_untitled) },
                color = palette.primary,
                style = StarlingsType.body,
            )
            // occurredAt wins over createdAt; a date that fails to parse drops the date line
            // instead of showing raw text.
            TaskDates.parse(note.occurredAt ?: note.createdAt)?.let {
                Text(
                    text = WorkFormat.dateTime(it),
                    color = palette.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
    }
}

/**
 * Asks before deleting the contact named [name].
 */
@Composable
private fun ContactDeleteDialog(
    name: String,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    val palette = Starlings.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.work_delete_title, name),
                color = palette.primary,
                style = StarlingsType.headline,
            )
        },
        text = {
            val names = LocalKindNames.current
            Text(
                text =
                    stringResource(
                        R.string.work_contact_delete_message,
                        SubjectKindNames.mid(names.lead.plural),
                        SubjectKindNames.mid(names.project.plural),
                    ),
                color = palette.secondary,
                style = StarlingsType.body,
            )
        },
        confirmButton = { deleteConfirmButton(onDelete, palette) },
        dismissButton = { deleteDismissButton(onDismiss, palette) },
        containerColor = palette.elevated,
    )
}
