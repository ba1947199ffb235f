package work.starlings.android.workspace.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.CompactMark
import work.starlings.android.ui.homeRow
import work.starlings.contracts.QuickNote

// A quick note row: tap edits the note, long-press opens a menu with the other actions.
@Composable
private fun NoteRow(
    note: QuickNote,
    nowMs: Long,
    delete: (QuickNote) -> Unit,
    edit: (QuickNote) -> Unit,
    fileNote: (QuickNote) -> Unit,
) {
    val colors = Starlings.colors
    var menuShown by remember { mutableStateOf(false) }
    val age = HomeText.noteAge(note.createdAt, nowMs)
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val delete_action = stringResource(R.string.home_delete)
    val edit_action = stringResource(R.string.home_edit_note)
    val file_action = stringResource(R.string.home_file_note)

    // The Box anchors the DropdownMenu to this row, so the menu opens over it.
    Box {
        Row(
            modifier =
                Modifier
                    .homeRow(backgroundColor = colors.elevated)
                    .pointerInput(note.id) {
                        detectTapGestures(onLongPress = { menuShown = true }, onTap = { edit(note) })
                    }
                    // Screen readers get one node with the row's actions as custom actions.
                    .clearAndSetSemantics {
                        // Age is appended only when non-empty, so an empty age never leaves a
                        // trailing comma in the spoken text.
                        contentDescription = if (age.isEmpty()) note.body else "${note.body}, $age"
                        customActions =
                            listOf(
                                CustomAccessibilityAction(edit_action) {
                                    edit(note)
                                    // Returning true reports the action as handled to the
                                    // accessibility service.
                                    true
                                },
                                CustomAccessibilityAction(file_action) {
                                    fileNote(note)
                                    true
                                },
                                CustomAccessibilityAction(delete_action) {
                                    delete(note)
                                    true
                                },
                            )
                    },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CompactMark(Icons.Outlined.Edit)
            // Weight 1 gives the text whatever width the mark leaves, so long notes wrap instead
            // of pushing past the row.
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                // Capped at three lines on screen; screen readers still get the full body through
                // the content description.
                Text(
                    text = note.body,
                    style = StarlingsType.body,
                    color = colors.primary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The caption line is left out entirely when there is no age to show.
                if (age.isNotEmpty()) {
                    Text(
                        text = age,
                        style = StarlingsType.caption,
                        color = colors.secondary,
                        maxLines = 1,
                    )
                }
            }
        }

        DropdownMenu(
            expanded = menuShown,
            onDismissRequest = { menuShown = false },
            containerColor = colors.elevated,
        ) {
            // Each item closes the menu before running its action, so it does not stay open while
            // the row is still shown.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.home_edit_note), color = colors.primary) },
                onClick = {
                    menuShown = false
                    edit(note)
                },
            )
            DropdownMenuItem(
                text = { Text(file_action, color = colors.primary) },
                onClick = {
                    menuShown = false
                    fileNote(note)
                },
            )
            DropdownMenuItem(
                text = { Text(delete_action, color = colors.primary) },
                onClick = {
                    menuShown = false
                    delete(note)
                },
            )
        }
    }
}
