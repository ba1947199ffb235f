package work.starlings.android.workspace.work

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import work.starlings.android.R
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmRelatedRow
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Pipeline

@Composable
private fun ContactDetailsSection(detail: CrmContactDetail) {
    val resources = LocalContext.current.resources
    val birthday =
        ContactFieldText.birthday(
            detail.birthdayMonth?.toInt(),
            detail.birthdayDay?.toInt(),
            detail.birthdayYear?.toInt(),
        )
    val language = ContactFilter.trimmed(detail.preferredLanguage)
    val signals = ContactFilter.trimmed(detail.signalsOutreachStatus)
    // Only keys mapped to true are kept, and they are sorted so the list reads the same whatever
    // the map's order; an empty result becomes null so its row is dropped like an absent field.
    val characteristics =
        detail.characteristics
            .orEmpty()
            .filterValues { it }
            .keys
            .sorted()
            .map { ContactFieldText.characteristic(it) }
            .ifEmpty { null }
    // Row order here is the display order; fields with no value are null and filtered out.
    val rows =
        listOf(
            birthday?.let { resources.getString(R.string.work_birthday) to it },
            language?.let { resources.getString(R.string.work_language) to ContactFilter.languageName(it) },
            signals?.let { resources.getString(R.string.work_signals_status) to outreachTitle(resources, it) },
            characteristics?.let {
                resources.getString(R.string.work_characteristics) to it.joinToString(", ")
            },
        ).filterNotNull()
    // The whole section is skipped when no field has a value, rather than showing an empty header.
    if (rows.isEmpty()) return

    WorkSection(
        title = { WorkHeaderTitle(resources.getString(R.string.work_details)) },
    ) {
        // Dividers go between rows only, never before the first.
        rows.forEachIndexed { index, (label, value) ->
            if (index > 0) {
                WorkDivider()
            }
            WorkLabeledRow(label = label, value = value)
        }
    }
}

@Composable
private fun RelatedSection(
    title: String,
    rows: List<CrmRelatedRow>,
    kind: CrmSubjectKind,
    empty: String,
    pipelines: List<Pipeline>,
    onOpen: (SubjectRef) -> Unit,
) {
    val resources = LocalContext.current.resources
    WorkSection(
        title = { WorkHeaderTitle(title) },
    ) {
        // The note replaces the list; with no rows the loop below draws nothing.
        if (rows.isEmpty()) {
            WorkNote(empty)
        }
        rows.forEachIndexed { index, item ->
            if (index > 0) {
                WorkDivider()
            }
            // A missing or blank title falls back to the "untitled" label.
            val rowTitle = item.title?.takeIf { it.isNotEmpty() } ?: resources.getString(R.string.work_untitled)
            WorkSidebarRow(
                icon =
                    if (kind == CrmSubjectKind.PROJECT) {
                        Icons.Filled.Folder
                    } else {
                        Icons.Filled.Flag
                    },
                title = rowTitle,
                meta = SubjectPipelines.label(pipelines, kind, null, item.status),
                onClick = { onOpen(SubjectRef(kind, item.id, rowTitle, null)) },
                hasBottomDivider = false,
                chrome = kind == CrmSubjectKind.LEAD,
            )
        }
    }
}
