/*
 * Shows one CRM interaction in a modal bottom sheet with its summary, date and body, then either a
 * link into work, an import card or a plain note. When the access flags allow interactions, it
 * also shows a follow-up editor and edit and delete actions. The interaction, the draft, the
 * delete flags and the delete error are local Compose state that lives while this reader stays
 * composed. Deleting goes through a confirmation dialog, which calls state.deleteInteraction in a
 * coroutine. A successful delete closes the sheet through onDismiss, and a failure leaves the
 * sheet open with the error text shown under the actions.
 */
package work.starlings.android.workspace.work

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.MarkdownText
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmInteraction

/**
 * Reader sheet for a single interaction; onDismiss is called when the sheet is dismissed while no
 * save is running and again after a successful delete, and followUpError is passed straight
 * through to the editor's error flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InteractionReader(
    state: SubjectHistoryState,
    relation: Relation,
    interaction: CrmInteraction,
    followUpError: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val resources = context.resources
    val scope = rememberCoroutineScope()
    // remember has no keys, so current keeps the first interaction passed in, and a later
    // recomposition with a different interaction argument does not replace it.
    var current by remember { mutableStateOf(interaction) }
    // Starts as a blank draft for this subject and relation; the editor's onReplace and the Edit
    // button are the only places that swap it.
    var draft by remember { mutableStateOf(InteractionDraft.new(state.subject, relation)) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf("") }
    // Dismiss requests are ignored while draft.saving is true, so a swipe or outside tap cannot
    // close the sheet in the middle of a save.
    ModalBottomSheet(
        onDismissRequest = { if (!draft.saving) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 28.dp),
        ) {
            // A null summary falls back to the same no-summary string that the body section uses.
            Text(
                text = current.summary ?: stringResource(R.string.work_ix_no_summary),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = Starlings.colors.primary,
                style = StarlingsType.display,
            )
            Text(
                text = WorkFormat.date(current.entered),
                modifier = Modifier.padding(start = 16.dp, top = 2.dp, end = 16.dp),
                color = Starlings.colors.muted,
                style = StarlingsType.ui,
            )
            WorkSection {
                // When HistoryText.body returns null, a note is shown in place of the Markdown
                // body.
                val body = HistoryText.body(current)
                if (body != null) {
                    Box(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        MarkdownText(body)
                    }
                } else {
                    WorkNote(resources.getString(R.string.work_ix_no_summary))
                }
            }
            // An interaction counts as linked if either the open or the close work id is set.
            val linked = current.open_work_id != null || current.close_work_id != null
            // Branches are checked in order, so linking wins over materials access: an interaction
            // with only close_work_id set and materials access shows the link row, not the import
            // card.
            when {
                linked -> Column(Modifier.padding(bottom = 8.dp)) {
                    val uri = Routes.artifactUri(relation.id)
                    HorizontalDivider()
                    InfoRow(
                        label = stringResource(R.string.work_ix_see_in_work),
                        value = stringResource(R.string.work_ix_this_feed),
                        onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) } },
                    )
                }
                state.access.materials -> Column(Modifier.padding(bottom = 8.dp)) {
                    HorizontalDivider()
                    DrImportArtifactCard(
                        relationId = relation.id,
                        body = context.getString(R.string.work_ix_contact_work_text),
                    )
                }
                else -> {
                    HorizontalDivider(Modifier.padding(vertical = 12.dp))
                    Text(
                        text = stringResource(R.string.work_ix_contact_work_text),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = Starlings.colors.muted,
                        style = StarlingsType.body,
                    )
                }
            }
            // The follow-up editor only appears with interactions access, the same flag that gates
            // the edit and delete buttons below.
            if (state.access.interactions) {
                // dirtyError is true when the interaction opened work and the draft has not been
                // changed yet.
                DrInteractionEditor(
                    draft = draft,
                    eyebrow = stringResource(R.string.work_ix_follow_up_eyebrow),
                    heading = stringResource(R.string.work_ix_follow_up_heading),
                    placeholder = stringResource(R.string.work_ix_follow_up_placeholder),
                    dirtyError = current.open_work_id != null && !draft.dirty,
                    error = followUpError,
                    onReplace = { draft = it },
                )
            }
            Column(Modifier.padding(top = 16.dp)) {
                HorizontalDivider()
                if (state.access.interactions) {
                    // Replaces the draft with an editing draft built from current, so any unsaved
                    // follow-up text in the previous draft is dropped.
                    TextButton(
                        onClick = { draft = InteractionDraft.editing(current, state.subject, relation) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) {
                        Text(
                            stringResource(R.string.work_ix_edit),
                            color = Starlings.colors.primary,
                        )
                    }
                    // This button only opens the confirmation dialog; nothing is deleted until
                    // that dialog is confirmed.
                    TextButton(
                        onClick = { confirmDelete = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) {
                        Text(
                            stringResource(R.string.work_ix_delete),
                            color = Starlings.colors.danger,
                        )
                    }
                }
                // An empty string means no error; a failure whose exception has no message shows
                // the exception's description instead.
                if (deleteError.isNotEmpty()) {
                    Text(
                        deleteError,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = Starlings.colors.danger,
                        style = StarlingsType.body,
                    )
                }
            }
        }
    }
    // The dialog is composed beside the sheet, not inside its content, and stays up until
    // confirmDelete goes false.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            confirmButton = {
                StarlingsButton(
                    label = stringResource(R.string.work_ix_delete_confirm),
                    onClick = onClick@{
                        // The dialog closes as soon as confirm is tapped, before the delete result
                        // is known.
                        confirmDelete = false
                        // Ignore repeated taps while a delete is already running.
                        if (deleting) return@onClick
                        deleting = true
                        // The coroutine runs in the composition's scope, so it is cancelled if
                        // this reader leaves composition before the delete finishes.
                        scope.launch {
                            // Success closes the whole sheet, while failure keeps it open and
                            // stores a message for the text under the buttons.
                            runCatching { state.deleteInteraction(current) }
                                .onSuccess { onDismiss() }
                                .onFailure { deleteError = it.message?.takeIf { m -> m.isNotEmpty() } ?: it.toString() }
                            // deleting is reset after either outcome, which enables the confirm
                            // and cancel buttons again for another attempt.
                            deleting = false
                        }
                    },
                    enabled = !deleting,
                    floating = true,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, enabled = !deleting) {
                    Text(stringResource(R.string.work_ix_cancel))
                }
            },
            title = { Text(stringResource(R.string.work_ix_delete_title), style = StarlingsType.display) },
            text = {
                Text(stringResource(R.string.work_ix_delete_body), style = StarlingsType.body)
            },
            containerColor = Starlings.colors.background,
        )
    }
}
