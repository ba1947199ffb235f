package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmInteraction

/**
 * Create-or-edit the whole interaction body. The occurred date is its own row;
 * tapping it opens a date or a time picker.
 */
@Composable
fun InteractionEditorSheet(
    store: WorkStore,
    state: SubjectHistoryState,
    initial: InteractionDraft,
    onDismiss: () -> Unit,
    onSaved: (CrmInteraction) -> Unit,
) {
    val c = LocalContext.current.resources
    val palette = Starlings.colors
    val scope = rememberCoroutineScope()
    // The draft is keyed by the edited interaction's id, so opening a different interaction resets
    // it. New drafts share the null key and keep their edits across recompositions.
    val draft = remember(initial.original?.id) { mutableStateOf(initial) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // There are three states: null shows no dialog, false shows the date picker and true shows the
    // time picker.
    val picker = remember { mutableStateOf<Boolean?>(null) }

    // Resolve the names of the draft's related objects once per edited interaction.
    LaunchedEffect(initial.original?.id) {
        // This runs once per edited interaction id, starting from the current draft rather than
        // `initial`, and replaces the draft with the resolved copy.
        draft.value = state.resolveNames(draft.value)
    }

    val title = c.getString(if (draft.value.isNew) R.string.work_log else R.string.work_edit)
    // Saving is disabled while a save is in flight, so a second tap cannot submit the same draft
    // twice.
    WorkSheet(title = title, closeLabel = c.getString(R.string.work_close), onDismiss = onDismiss,
        primaryLabel = c.getString(R.string.work_save), primaryEnabled = draft.value.canSave && !saving.value,
        onPrimary = { saveInteraction(scope, draft, saving, state, onSaved, error) }) {

        WorkSection {
            // Type
            MenuPicker(
                label = c.getString(R.string.work_type),
                options = draft.value.typeOptions.map { it to OverviewText.interactionType(c, it.value) },
                selected = draft.value.type,
                onSelect = { t -> draft.value = draft.value.copy(type = t) },
            )
            WorkDivider()
            // Title, kept on one line.
            Box(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                StarlingsField(
                    value = draft.value.title,
                    onValueChange = { v -> draft.value = draft.value.copy(title = v.replace('\n', ' ')) },
                    placeholder = c.getString(R.string.work_title_field),
                    capitalization = KeyboardCapitalization.Sentences,
                )
            }
            WorkDivider()
            // Occurred date and time.
            DateTimeRow(
                c.getString(R.string.work_ix_date_time), draft.value.occurredAt,
                onDate = { picker.value = false },
                onTime = { picker.value = true },
            )
        }

        // Summary
        WorkSection {
            Box(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                StarlingsField(
                    value = draft.value.summary,
                    onValueChange = { v -> draft.value = draft.value.copy(summary = v) },
                    placeholder = c.getString(R.string.work_ix_summary),
                    singleLine = false, minLines = 10,
                )
            }
        }

        // Link
        WorkSection {
            Box(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                StarlingsField(
                    value = draft.value.url,
                    onValueChange = { v -> draft.value = draft.value.copy(url = v.trim()) },
                    placeholder = c.getString(R.string.thread_link),
                    keyboardType = KeyboardType.Uri,
                )
            }
        }

        // Related objects, one section each.
        WorkSection(header = { WorkHeaderTitle(c.getString(R.string.work_field_organization)) }) {
            RelationPicker(
                searchLabel = c.getString(R.string.work_search_organizations),
                emptyLabel = c.getString(R.string.work_no_organizations_match),
                selected = listOfNotNull(draft.value.organization),
                onChange = { chosen -> draft.value = draft.value.copy(organization = chosen.lastOrNull()) },
                searchFor = relationSearch(store, WorkScheme.Organization),
            )
        }
        WorkSection(header = { WorkHeaderTitle(store.kindNames.lead.singular) }) {
            leadSection(c, store, draft)
        }
        WorkSection(header = { WorkHeaderTitle(store.kindNames.project.singular) }) {
            projectSection(c, store, draft)
        }
        WorkSection(header = { WorkHeaderTitle(c.getString(R.string.work_contacts)) }) {
            RelationPicker(
                searchLabel = c.getString(R.string.work_search_contacts),
                emptyLabel = c.getString(R.string.work_no_contacts_match),
                selected = draft.value.contacts,
                onChange = { chosen -> draft.value = draft.value.copy(contacts = chosen) },
                searchFor = contactSearch(store),
                multiSelect = true,
            )
        }
        // Any save error is shown as the last section, under the related objects.
        error.value?.let { msg ->
            WorkSection { WorkErrorNotice(msg) }
        }
    }

    // Date and time pickers, opened from the date row.
    val zone = ZoneId.systemDefault()
    // This is the stored occurred time in the device zone, not the current time. Both pickers seed
    // from it, and it is recomputed on every recomposition, so it follows the latest draft.
    val now = Instant.ofEpochMilli(draft.value.occurredAt).atZone(zone)
    when (picker.value) {
        false -> {
            val dayState = rememberDatePickerState(
                initialSelectedDateMillis = now.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            )
            DatePickerDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = {
                    TextButton(onClick = { confirmDate(dayState, now, draft, picker) }) {
                        Text(stringResource(R.string.work_done), color = palette.primary)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { picker.value = null }) {
                        Text(stringResource(R.string.work_cancel), color = palette.primary)
                    }
                },
            ) { DatePicker(state = dayState) }
        }
        true -> {
            // The clock is always 24-hour and opens at the occurred hour and minute in the device
            // zone.
            val timeState = rememberTimePickerState(now.hour, now.minute, is24Hour = true)
            AlertDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = {
                    TextButton(onClick = { confirmTime(now, timeState, draft, picker) }) {
                        Text(stringResource(R.string.work_done), color = palette.primary)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { picker.value = null }) {
                        Text(stringResource(R.string.work_cancel), color = palette.primary)
                    }
                },
                text = { TimePicker(state = timeState) },
                containerColor = palette.elevated,
            )
        }
        null -> Unit
    }
}
