package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection

/**
 * Every edit reports a whole new draft built with copy, so the caller owns the state and this pane
 * never mutates it.
 */
@Composable
fun SubjectFieldsPane(
    draft: SubjectFieldsDraft,
    onDraftChange: (SubjectFieldsDraft) -> Unit,
    store: WorkStore,
    showEvid: Boolean,
    kindAndStatusRow: @Composable () -> Unit,
    projectNotes: List<Pair<String, (String) -> SubjectFieldsDraft>>,
) {
    val resources = LocalContext.current.resources
    // Callbacks read the newest draft through this, so an edit applied by a lambda from an earlier
    // composition does not overwrite changes made since.
    val curDraft by rememberUpdatedState(draft)
    // Which date picker ("start" or "end") is open.
    var activePicker by remember { mutableStateOf("") }
    WorkOutlinedSurface {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp)) {
            WorkSection {
                // Single-line fields drop line breaks; the description keeps them.
                FieldText(curDraft.title, resources.getString(R.string.work_title_field)) { onDraftChange(curDraft.copy(title = it.replace('\n', ' '))) }
                WorkDivider()
                FieldText(curDraft.description, resources.getString(R.string.work_description), multiline = true) { onDraftChange(curDraft.copy(description = it)) }
                WorkDivider()
                // A pasted line break becomes a space rather than vanishing, so "a\nb" is stored
                // as "a b".
                FieldText(curDraft.url, resources.getString(R.string.keep_url), isUrl = true) { onDraftChange(curDraft.copy(url = it.replace('\n', ' '))) }
                // When hidden, the evid value is left untouched in the draft, not cleared.
                if (showEvid) {
                    WorkDivider()
                    FieldText(curDraft.evid, resources.getString(R.string.work_fields_evid)) { onDraftChange(curDraft.copy(evid = it.replace('\n', ' '))) }
                }
                WorkDivider()
                StarlingsToggle(resources.getString(R.string.work_fields_internal), curDraft.isInternal, { onDraftChange(curDraft.copy(isInternal = it)) }, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
            WorkSection {
                kindAndStatusRow()
                WorkDivider()
                // The second lambda only records which picker to open; the date itself changes
                // through the first.
                OptionalDay(resources.getString(R.string.work_field_start_date), curDraft.startDate, { onDraftChange(curDraft.copy(startDate = it)) }) { activePicker = "start" }
                WorkDivider()
                OptionalDay(resources.getString(R.string.work_fields_end_date), curDraft.endDate, { onDraftChange(curDraft.copy(endDate = it)) }) { activePicker = "end" }
            }
            // The header names the project kind in its singular form.
            WorkSection(header = {
                WorkHeaderTitle(resources.getString(R.string.work_fields_project_notes, store.kindNames.project.singular))
            }) {
                // Each note pairs its current text with the draft update for a new text.
                projectNotes.forEach { note ->
                    FieldText(note.first, "", multiline = true) { onDraftChange(note.second(it)) }
                }
            }
        }
    }
}
