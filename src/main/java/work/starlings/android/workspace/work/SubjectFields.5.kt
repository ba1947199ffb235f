package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind

/** The organization and contact(s) rows of a detail. A project detail also shows its lead, labelled
 * with the kind's own vocabulary, and "—" when it has none.
 */
@Composable
private fun RelationRows(resources: Resources, kind: CrmSubjectKind, wire: CrmSubjectDetailWire) {
    WorkLabeledRow(
        label = resources.getString(R.string.work_field_organization),
        value = wire.organizationName ?: resources.getString(R.string.work_none),
    )
    WorkDivider()

    if (kind == CrmSubjectKind.PROJECT) {
        val names = LocalKindNames.current
        WorkLabeledRow(
            label = names.lead.singular,
            value = wire.related?.leads?.firstOrNull()?.title
                ?: resources.getString(R.string.work_none),
        )
        WorkDivider()
        WorkLabeledRow(
            label = resources.getString(R.string.work_contacts),
            value = contactNames(resources, kind, wire),
        )
    } else {
        WorkLabeledRow(
            label = resources.getString(R.string.work_contact),
            value = contactNames(resources, kind, wire),
        )
    }
}

/** The displayed contact names for a subject's links, resolved from the detail's
 * [CrmSubjectDetailWire.related] contacts — a lead's single contact is a one-element list, a
 * project's is plural; either way the answer is the joined names (or the none sentinel when
 * unlinked). Every linked contact must resolve to a name: if any is missing, a generic
 * "one contact" / "n contacts" text is returned instead of a partial join.
 */
private fun contactNames(r: Resources, kind: CrmSubjectKind, detail: CrmSubjectDetailWire): String {
    // A lead links one contact through contactId; every other kind links a list through
    // contactIds.
    val order = if (kind == CrmSubjectKind.LEAD) listOfNotNull(detail.contactId) else detail.contactIds.orEmpty()
    if (order.isEmpty()) return r.getString(R.string.work_none)
    val names = detail.related?.contacts.orEmpty()
        .filter { it.id in order }
        .mapNotNull { it.name ?: it.email }
    return when {
        // Names are joined only when every linked id resolved. A partial match falls through to
        // the generic count text.
        names.size == order.size -> names.joinToString(", ")
        order.size == 1 -> r.getString(R.string.work_fields_one_contact)
        else -> r.getString(R.string.work_fields_n_contacts, order.size)
    }
}

/** The day picker for a `date` field; dates are converted at UTC midnight. */
@Composable
private fun FieldDayDialog(date: LocalDate, onDismiss: () -> Unit, onPick: (LocalDate) -> Unit) {
    val colors = Starlings.colors
    // The picker works in UTC-midnight millis, so converting at UTC keeps the shown day from
    // shifting with the device zone.
    val state = rememberDatePickerState(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let {
                    // Reading back at UTC round-trips to the same LocalDate. With no selection,
                    // confirming acts as a dismiss.
                    onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                } ?: onDismiss()
            }) {
                Text(stringResource(R.string.work_done), color = colors.primary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.work_cancel), color = colors.primary) }
        },
    ) { DatePicker(state) }
}
