/*
 * Lays out the subject editor's sheet body as a column of sections. The sections read and write
 * the caller's MutableState holders directly, so every edit flows back through that shared state
 * rather than through callbacks. When readOnly is true, the date toggles are replaced by a single
 * start-date row and the repository section is dropped. Tapping a date row only records "start" or
 * "end" in datePickerFor, and opening a picker is left to whatever observes that state. Error,
 * notice and progress rows come last, below the form fields.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import work.starlings.android.R
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmGithubRepo

/**
 * Body of the subject editor sheet: the title fields, dates, stage checklist,
 * organization, repositories and the error, notice and progress rows.
 */
@Composable
private fun ColumnScope.SubjectEditorSheetContent(
    readOnly: Boolean,
    target: SubjectEditorTarget,
    checklist: List<StageChecklistItem>,
    stage: String,
    store: WorkStore,
    title: String,
    resources: Resources,
    selectedStage: MutableState<String>,
    stageTitle: MutableState<String>,
    stageNote: MutableState<String>,
    startDate: MutableState<LocalDate>,
    datePickerFor: MutableState<String?>,
    hasStart: MutableState<Boolean>,
    hasEnd: MutableState<Boolean>,
    endDate: MutableState<LocalDate>,
    checklistState: MutableState<Map<String, Boolean>>,
    organization: MutableState<String?>,
    detailsFirst: MutableState<String>,
    detailsSecond: MutableState<String>,
    detailsThird: MutableState<String>,
    extraSelection: MutableState<String?>,
    repos: MutableState<List<CrmGithubRepo>>,
    colors: StarlingsPalette,
    showRepoPicker: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    loading: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    WorkSection(title = { WorkHeaderTitle(title) }) {
        SubjectStageFields(checklist, stage, resources, selectedStage, stageTitle, stageNote)
    }
    WorkSection(title = { WorkHeaderTitle(resources.getString(R.string.work_dates)) }) {
        // In read-only mode the start date is always shown, regardless of hasStart, with a caption
        // built with required = true, and no end-date row appears; clicking still sets
        // datePickerFor to "start".
        if (readOnly) {
            WorkLabeledRow(
                caption(resources, R.string.work_field_start_date, required = true),
                WorkFormat.civilDay(startDate.value),
                onClick = { datePickerFor.value = "start" },
            )
        } else {
            StarlingsToggle(
                label = resources.getString(R.string.work_has_start_date),
                checked = hasStart.value,
                onCheckedChange = { hasStart.value = it },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // The start row is shown only while its toggle is on; switching it off hides the row
            // but leaves startDate unchanged, so switching it back on shows the earlier date.
            if (hasStart.value) {
                WorkDivider()
                WorkLabeledRow(
                    resources.getString(R.string.work_field_start_date),
                    WorkFormat.civilDay(startDate.value),
                    onClick = { datePickerFor.value = "start" },
                )
            }
            WorkDivider()
            StarlingsToggle(
                label = resources.getString(R.string.work_has_end_date),
                checked = hasEnd.value,
                onCheckedChange = { hasEnd.value = it },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // Same pattern as the start date, but keyed "end", which is how a date picker reading
            // datePickerFor can tell which of the two dates to change.
            if (hasEnd.value) {
                WorkDivider()
                WorkLabeledRow(
                    resources.getString(R.string.work_field_end_date),
                    WorkFormat.civilDay(endDate.value),
                    onClick = { datePickerFor.value = "end" },
                )
            }
        }
    }
    // The checklist appears when read-only or when editing an existing subject; an editable sheet
    // with no subject skips it. Each change replaces the whole map in checklistState.
    if (readOnly || target.subject != null) {
        StageChecklistSection(
            checklist,
            stage,
            stageTitle.value,
            stageNote.value,
            checklistState.value,
        ) { checklistState.value = it }
    }
    // readOnly is passed as caption's third argument, so the organization title can differ between
    // the two modes.
    WorkSection(
        title = { WorkHeaderTitle(caption(resources, R.string.work_field_organization, readOnly)) },
    ) {
        OrganizationPicker(resources, store, organization)
    }
    WorkSection {
        SubjectDetailFields(readOnly, resources, detailsFirst, detailsSecond, detailsThird)
    }
    WorkSection(
        title = { SubjectExtraTitle(resources, readOnly) },
    ) {
        SubjectExtraFields(resources, store, readOnly, extraSelection)
    }
    val subjectForRepos = target.subject
    // target.subject is copied to a local so the null check carries over to the id handed to
    // RepoPickerSheet below; repositories can only be edited for an existing subject.
    if (!readOnly && subjectForRepos != null) {
        WorkSection(title = { WorkHeaderTitle(resources.getString(R.string.work_repository)) }) {
            RepositoryList(resources, repos, colors, showRepoPicker)
        }
        // The picker stays open while showRepoPicker is true; both the dismiss callback and a
        // selection reset it to false.
        if (showRepoPicker.value) {
            RepoPickerSheet(
                store,
                subjectForRepos.id,
                { showRepoPicker.value = false },
            ) { repo ->
                // A repository already in the list is not added twice.
                if (repos.value.none { it.id == repo.id }) {
                    // A new list is assigned so the state value changes; for example, picking c
                    // with [a, b] present gives [a, b, c], while picking a again leaves the list
                    // alone and only closes the sheet.
                    repos.value = repos.value + repo
                }
                showRepoPicker.value = false
            }
        }
    }
    // The error and notice rows are independent: each shows only when non-null, and both can
    // appear together with the error first.
    error.value?.let { message ->
        WorkSection { WorkErrorNotice(message) }
    }
    notice.value?.let { message ->
        WorkSection { NoticeContent(message, store) }
    }
    // One small spinner covers both loading and saving; it sits below the fields and does not
    // disable them.
    if (loading.value || saving.value) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.secondary,
                strokeWidth = 2.dp,
            )
        }
    }
}
