package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle

// Content of the subject editor's work sections: the notes field, the URL and description
// fields, and the contacts title.

private const val NOTES_ONLY_EDITOR_MAX_LINES = 12

/**
 * Shows either the notes field alone or the URL and description fields split by a divider, never
 * both. Each field reads and writes its MutableState through the matching text helpers.
 */
@Composable
private fun SubjectEditorFields(
    notesOnly: Boolean,
    resources: Resources,
    notes: MutableState<String>,
    url: MutableState<String>,
    description: MutableState<String>,
    workSection: ColumnScope,
) {
    workSection.apply {
        if (notesOnly) {
            // As the only field in this mode, notes get a 12-line cap.
            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                StarlingsField(
                    value = notesText(notes),
                    onValueChange = { setNotesText(notes, it) },
                    label = resources.getString(R.string.work_field_notes),
                    singleLine = false,
                    maxLines = NOTES_ONLY_EDITOR_MAX_LINES,
                )
            }
        } else {
            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // A pasted "a\nb" is stored as "a b", so the text is kept but the line break is
                // not.
                StarlingsField(
                    value = urlText(url),
                    // The URL stays on one line
                    onValueChange = { setUrlText(url, it.replace('\n', ' ')) },
                    label = resources.getString(R.string.work_field_url),
                    keyboardType = KeyboardType.Uri,
                )
            }
            WorkDivider()
            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Capped at 8 lines, fewer than the notes-only field.
                StarlingsField(
                    value = descriptionText(description),
                    onValueChange = { setDescriptionText(description, it) },
                    label = resources.getString(R.string.work_field_description),
                    singleLine = false,
                    maxLines = 8,
                )
            }
        }
    }
}

@Composable
private fun RowScope.SubjectEditorContactsTitle(
    resources: Resources,
    singleContact: Boolean,
) {
    // Uses the singular title only when singleContact is true.
    WorkHeaderTitle(
        resources.getString(if (singleContact) R.string.work_contact else R.string.work_contacts),
    )
}
