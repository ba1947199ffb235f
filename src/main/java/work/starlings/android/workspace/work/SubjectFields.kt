package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import work.starlings.android.R
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind

@Composable
fun SubjectFieldsPane(
    store: WorkStore,
    subject: SubjectRef,
    onSaved: (CrmSubjectDetailWire) -> Unit = {},
) {
    val context = LocalContext.current
    val resources = context.resources
    val scope = rememberCoroutineScope()
    val kind = subject.kind
    // Only projects and leads get the revert / save row.
    val editable: Boolean = kind == CrmSubjectKind.PROJECT || kind == CrmSubjectKind.LEAD
    // Without a known module list the spec fields are shown.
    val showSpecFields: Boolean = store.subjectState?.workModules
        ?.any { it.value == "spec_fields" } ?: true

    val detail = remember(subject.id) { mutableStateOf<CrmSubjectDetailWire?>(null) }
    val draft = remember(subject.id) { mutableStateOf(SubjectFieldsDraft()) }
    val saved = remember(subject.id) { mutableStateOf(SubjectFieldsDraft()) }
    val loadError = remember(subject.id) { mutableStateOf<String?>(null) }
    val saveError = remember(subject.id) { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Only a counter for re-running the load effect; its value has no other meaning.
    val reloadVersion = remember { mutableStateOf(0) }
    val pickDayField = remember { mutableStateOf<String?>(null) }

    // Runs again when the subject changes or the retry bumps reloadVersion. Either change cancels
    // a call still in flight.
    LaunchedEffect(subject.id, reloadVersion.value) {
        try {
            val response =
                store.client.call(WorkRoutes.subjectDetail(kind, subject.id)) as CrmSubjectDetailResponse
            applyLoaded(draft, saved, detail, response.subject)
            loadError.value = null
        } catch (error: Exception) {
            // Cancellation must propagate, or leaving the screen or switching subject would show
            // up as a load error.
            if (error is CancellationException) throw error
            // Once a detail has been shown, a failed reload keeps the loaded fields on screen
            // instead of swapping them for the error view.
            if (detail.value == null) loadError.value = workMessage(error)
        }
    }

    val loaded = detail.value
    // Until the first successful load, only an error with retry or a spinner is shown. The early
    // return also skips the day picker dialog.
    if (loaded == null) {
        Column(
            Modifier.fillMaxSize().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            val message = loadError.value
            if (message != null) {
                WorkSection(
                    leading = { WorkHeaderTitle(resources.getString(R.string.work_fields_load_failed)) },
                ) {
                    LoadErrorContent(message, resources = resources, reloadVersion = reloadVersion)
                }
            } else {
                WorkSection { CircularProgressIndicator() }
            }
        }
        return
    }

    // Save and revert are enabled only while the draft differs from the last saved copy.
    val dirty = draft.value != saved.value
    val isSaving = saving.value

    // A local function, so the Save button passes every state holder the save needs in one place.
    fun commit() = commitDraft(
        kind,
        scope,
        draft,
        saved,
        saving,
        saveError,
        store,
        subject,
        resources,
        onSaved,
        detail,
    )

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        if (editable) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.weight(1f))
                BorderedButton(
                    text = resources.getString(R.string.work_revert),
                    onClick = {
                        draft.value = saved.value
                        saveError.value = null
                    },
                    enabled = dirty && !isSaving,
                    compact = true,
                )
                Spacer(Modifier.padding(start = 8.dp))
                // Beyond being dirty and idle, the draft must also pass canSave for this kind
                // before it can be submitted.
                FilledButton(
                    text = resources.getString(
                        if (isSaving) R.string.work_saving else R.string.work_save,
                    ),
                    onClick = { commit() },
                    enabled = dirty && !isSaving && draft.value.canSave(kind),
                    compact = true,
                )
            }
        }
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Edits are ignored while a save is running.
            val update: (SubjectFieldsDraft) -> Unit = {
                if (!saving.value) draft.value = it
            }
            // A failed save keeps the draft as typed and shows the message above the fields until
            // revert clears it.
            saveError.value?.let { message -> WorkSection { WorkErrorNotice(message) } }
            val pipelines = store.pipelines
            // Built once because projects and leads place the pipeline and stage controls in
            // different sections and orders.
            val pipelineRow: @Composable () -> Unit = {
                FieldPipelineSelect(pipelines, kind, draft.value, update)
            }
            val stageSection: @Composable () -> Unit = {
                WorkSection { FieldStageSelect(pipelines, kind, draft.value, update) }
            }
            if (kind == CrmSubjectKind.PROJECT) {
                WorkSection(
                    leading = { WorkHeaderTitle(resources.getString(R.string.work_fields_basic)) },
                ) {
                    FieldText(
                        draft.value.title,
                        resources.getString(R.string.work_field_title),
                        true,
                        onValueChange = { update(draft.value.copy(title = it)) },
                    )
                }
                WorkSection(
                    leading = { WorkHeaderTitle(resources.getString(R.string.work_fields_relationships)) },
                ) {
                    // Relationships come from the loaded detail, not the draft, so edits here
                    // never change them.
                    RelationRows(resources, kind, loaded)
                }
                WorkSection(
                    leading = { WorkHeaderTitle(resources.getString(R.string.work_fields_timeline)) },
                ) {
                    pipelineRow()
                    WorkDivider()
                    FieldDayRow(
                        label = resources.getString(R.string.work_field_start_date),
                        value = draft.value.startDate,
                        onPick = { pickDayField.value = "start" },
                    )
                    WorkDivider()
                    FieldDayRow(
                        label = resources.getString(R.string.work_field_end_date),
                        value = draft.value.endDate,
                        onPick = { pickDayField.value = "end" },
                    )
                    WorkDivider()
                    FieldNumberSelect(
                        value = draft.value.durationDays,
                        label = resources.getString(R.string.work_field_duration),
                        onValueChange = { update(draft.value.copy(durationDays = it)) },
                    )
                }
                stageSection()
                if (showSpecFields) {
                    WorkSection(
                        leading = { WorkHeaderTitle(resources.getString(R.string.work_fields_spec)) },
                    ) {
                        // Each entry pairs a label with the field's current value and a function
                        // that copies the draft with a new value.
                        listOf(
                            R.string.work_fields_contract to
                                (draft.value.contract to { v: String -> draft.value.copy(contract = v) }),
                            R.string.work_fields_analytics to
                                (draft.value.analytics to { v: String -> draft.value.copy(analytics = v) }),
                            R.string.work_fields_authentication to
                                (draft.value.authentication to { v: String -> draft.value.copy(authentication = v) }),
                            R.string.work_fields_specs to
                                (draft.value.specs to { v: String -> draft.value.copy(specs = v) }),
                            R.string.work_fields_technical to
                                (draft.value.technical to { v: String -> draft.value.copy(technical = v) }),
                            R.string.work_fields_research to
                                (draft.value.research to { v: String -> draft.value.copy(research = v) }),
                            R.string.work_fields_design to
                                (draft.value.design to { v: String -> draft.value.copy(design = v) }),
                        ).forEachIndexed { index, (label, field) ->
                            if (index > 0) WorkDivider()
                            // The copy function reads draft.value when it is called, so each
                            // keystroke builds on the latest draft rather than the one from this
                            // composition.
                            FieldText(
                                field.first,
                                resources.getString(label),
                                true,
                                onValueChange = { update(field.second(it)) },
                            )
                        }
                    }
                }
            } else if (kind == CrmSubjectKind.LEAD) {
                stageSection()
                WorkSection(
                    leading = { WorkHeaderTitle(store.kindNames.lead.singular) },
                ) {
                    FieldText(
                        draft.value.title,
                        resources.getString(R.string.work_field_title),
                        true,
                        onValueChange = { update(draft.value.copy(title = it)) },
                    )
                    WorkDivider()
                    pipelineRow()
                    WorkDivider()
                    RelationRows(resources, kind, loaded)
                    WorkDivider()
                    FieldDayRow(
                        label = resources.getString(R.string.work_field_start_date),
                        value = draft.value.startDate,
                        onPick = { pickDayField.value = "start" },
                    )
                }
            } else {
                // Kinds other than project and lead are read-only and show the loaded detail, not
                // the draft. Industry and URL rows are omitted when null or empty.
                WorkSection {
                    WorkLabeledRow(resources.getString(R.string.work_field_name), loaded.title)
                    loaded.industry?.takeIf { it.isNotEmpty() }?.let { industry ->
                        WorkDivider()
                        WorkLabeledRow(resources.getString(R.string.work_industry), industry)
                    }
                    loaded.url?.takeIf { it.isNotEmpty() }?.let { url ->
                        WorkDivider()
                        WorkLabeledRow(resources.getString(R.string.keep_url), url)
                    }
                }
            }
        }
    }

    val picking = pickDayField.value
    if (picking != null) {
        FieldDayDialog(
            date = (if (picking == "end") draft.value.endDate else draft.value.startDate)
                ?: LocalDate.now(),
            onDismiss = { pickDayField.value = null },
            onPick = { chosen ->
                draft.value = if (picking == "end") {
                    draft.value.copy(endDate = chosen)
                } else {
                    draft.value.copy(startDate = chosen)
                }
                pickDayField.value = null
            },
        )
    }
}
