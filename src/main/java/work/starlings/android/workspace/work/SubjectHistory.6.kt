package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.contracts.CrmInteraction

/**
 * Reads the mutable interaction draft from Compose state.
 */
private fun draftValue(state: MutableState<InteractionDraft>): InteractionDraft = state.value

/**
 * Reads a boolean flag from Compose state.
 */
private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reads an optional error message from Compose state.
 */
private fun errorValue(state: MutableState<String?>): String? = state.value

/**
 * Reads the optional picker flag from Compose state.
 */
private fun pickerValue(state: MutableState<Boolean?>): Boolean? = state.value

/**
 * Sets a boolean flag in Compose state.
 */
private fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Sets an optional error message in Compose state.
 */
private fun setError(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

/**
 * Writes a replacement interaction draft into Compose state.
 */
private fun setDraft(
    state: MutableState<InteractionDraft>,
    draft: InteractionDraft,
) {
    state.value = draft
}

/**
 * Writes a replacement interaction filter into Compose state.
 */
private fun setFilter(
    state: MutableState<InteractionFilter>,
    filter: InteractionFilter,
) {
    state.value = filter
}

/**
 * Writes an interaction into Compose state.
 */
private fun setInteraction(
    state: MutableState<CrmInteraction?>,
    interaction: CrmInteraction?,
) {
    state.value = interaction
}

/**
 * Saves the current draft and calls onSaved only after the store confirms the write.
 */
private fun save(
    scope: CoroutineScope,
    draft: MutableState<InteractionDraft>,
    saving: MutableState<Boolean>,
    state: SubjectHistoryState,
    onSaved: (CrmInteraction) -> Unit,
    error: MutableState<String?>,
) {
    // Returns early while a save is in flight. The flag is set before launching, so a second tap
    // before the coroutine starts cannot send a duplicate write.
    if (!draftValue(draft).canSave || flagValue(saving)) return
    saving.value = true
    scope.launch {
        try {
            val saved = state.save(draftValue(draft))
            // A stale error is cleared only after the store confirms the write. A failed save
            // keeps its message until the next success.
            error.value = null
            onSaved(saved)
        } catch (failure: Exception) {
            // Cancellation is rethrown so the coroutine can finish cancelling instead of showing
            // it as a save error.
            if (failure is CancellationException) throw failure
            error.value = workMessage(failure)
        } finally {
            // Cleared on success, failure and cancellation alike, so the save action never stays
            // locked.
            saving.value = false
        }
    }
}

/**
 * Chooses the draft's lead through the relation search picker.
 */
@Composable
private fun ColumnScope.LeadPicker(
    resources: android.content.res.Resources,
    store: WorkStore,
    state: MutableState<InteractionDraft>,
) {
    // The picker reports a list. Only its last entry becomes the lead, and an empty list clears
    // it.
    RelationPicker(
        title = resources.getString(R.string.work_search_leads, SubjectKindNames.mid(store.kindNames.lead.plural)),
        noMatch = resources.getString(R.string.work_no_leads_match, SubjectKindNames.mid(store.kindNames.lead.plural)),
        selected = listOfNotNull(draftValue(state).lead),
        onSelectionChange = remember(state) {
            { selected -> setDraft(state, draftValue(state).copy(lead = selected.lastOrNull())) }
        },
        search = remember(store) { { query -> store.searchLeads(query) } },
    )
}

/**
 * Chooses the draft's optional project.
 */
@Composable
private fun ColumnScope.ProjectPicker(
    resources: android.content.res.Resources,
    store: WorkStore,
    state: MutableState<InteractionDraft>,
) {
    RelationPicker(
        title = resources.getString(R.string.work_search_projects, SubjectKindNames.mid(store.kindNames.project.plural)),
        noMatch = resources.getString(R.string.work_no_projects_match, SubjectKindNames.mid(store.kindNames.project.plural)),
        selected = listOfNotNull(draftValue(state).project),
        onSelectionChange = remember(state) {
            { selected -> setDraft(state, draftValue(state).copy(project = selected.lastOrNull())) }
        },
        search = remember(store) { { query -> store.searchProjects(query) } },
    )
}

/**
 * Replaces only the picked date and preserves the current local time.
 */
private fun pickDate(
    state: DatePickerState,
    time: ZonedDateTime,
    draft: MutableState<InteractionDraft>,
    picker: MutableState<Boolean?>,
) {
    state.selectedDateMillis?.let { millis ->
        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
        // Keeps the hour, minute and zone of the current time. Only the date part changes.
        setDraft(draft, draftValue(draft).copy(scheduledAt = time.with(date).toInstant().toEpochMilli()))
    }
    // The picker is closed even when no date was selected, and the draft is then left unchanged.
    picker.value = null
}

/**
 * Replaces the hour and minute with the picked time and zeroes seconds and nanos.
 */
private fun pickTime(
    time: ZonedDateTime,
    state: TimePickerState,
    draft: MutableState<InteractionDraft>,
    picker: MutableState<Boolean?>,
) {
    // For example, a time of 10:07:42.5 with 14:30 picked becomes 14:30:00.000 on the same date
    // and in the same zone.
    setDraft(
        draft,
        draftValue(draft).copy(
            scheduledAt = time
                .withHour(state.hour)
                .withMinute(state.minute)
                .withSecond(0)
                .withNano(0)
                .toInstant()
                .toEpochMilli(),
        ),
    )
    picker.value = null
}
