package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.contracts.CrmSubjectDetailWire

/**
 * Each change callback re-reads the draft through readDraft(state) at call time, so an edit builds
 * on the latest draft rather than on the one this composition read.
 */
@Composable
private fun ColumnScope.paneColumnContent(
    resources: Resources,
    onChange: (SubjectFieldsDraft) -> Unit,
    state: MutableState<SubjectFieldsDraft>,
    rowContent: @Composable () -> Unit,
    relation: String,
    wire: CrmSubjectDetailWire,
    activeField: MutableState<String?>,
) {
    // Title: newlines are replaced with spaces so it stays a single line of text.
    FieldText(readDraft(state).title, resources.getString(R.string.work_title_field), long = false) { v ->
        onChange(readDraft(state).copy(title = v.replace('\n', ' ')))
    }
    WorkDivider()
    rowContent()

    // Start date; tapping marks it as the field being picked.
    WorkDivider()
    // A null startDate shows today's date but leaves the draft null until a day is picked.
    WorkLabeledRow(
        resources.getString(R.string.work_field_start_date),
        WorkFormat.civilDay(readDraft(state).startDate ?: LocalDate.now()),
    ) { setActiveField(activeField, "start") }
    WorkDivider()
    RelationRows(resources, relation, wire)

    // Notes.
    WorkDivider()
    FieldText(readDraft(state).notes, resources.getString(R.string.work_field_notes), long = true) { v ->
        onChange(readDraft(state).copy(notes = v))
    }
}

@Composable
private fun FieldText(value: String, label: String, long: Boolean = false, uri: Boolean = false, onChange: (String) -> Unit) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
        // Long fields wrap and open at twelve lines; short ones stay on a single line.
        StarlingsField(
            value,
            onChange,
            label,
            keyboardType = if (uri) KeyboardType.Uri else KeyboardType.Text,
            singleLine = !long,
            minLines = if (long) 12 else 1,
        )
    }
}

@Composable
private fun OptionalDay(
    label: String,
    date: LocalDate?,
    onSet: (LocalDate?) -> Unit,
    onPick: () -> Unit,
) {
    // Switching on keeps the current day or falls back to today; switching off clears it.
    StarlingsToggle(
        label,
        date != null,
        { checked -> onSet(if (checked) date ?: LocalDate.now() else null) },
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
    // The picker row is shown only while a day is set.
    if (date != null) WorkLabeledRow(label, WorkFormat.civilDay(date)) { onPick() }
}

/**
 * Any field value other than "end", including null, writes startDate, so an unrecognised key
 * silently changes the start date.
 */
private fun pickDay(
    field: String?,
    activeField: MutableState<String?>,
    state: MutableState<SubjectFieldsDraft>,
    day: LocalDate,
) {
    // The active field is cleared before the draft is written, so the picker closes even when the
    // day is unchanged.
    setActiveField(activeField, null)
    val current = readDraft(state)
    writeDraft(
        state,
        if (field == "end") current.copy(endDate = day) else current.copy(startDate = day),
    )
}
