/*
 * Renders the panes for one CRM subject: a fields pane where projects and leads are edited and
 * other kinds are shown read-only, and an event pane. The fields pane loads the subject detail
 * through the store's client and keeps two SubjectFieldsDraft values, the saved one and the edited
 * draft. Comparing them drives the revert and save buttons, and a save sends an update through
 * SubjectRoutes whose answer replaces both values through applyLoaded. The event pane starts from
 * the client's cached snapshot, refreshes from the server and lays out the standing note, the
 * about details and the related projects. In both panes a retry bumps a counter that a
 * LaunchedEffect watches, which reruns the load.
 */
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
import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.CrmRelatedRow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneOffset
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import work.starlings.android.ui.WorkNote
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import work.starlings.android.EventPhase
import work.starlings.android.WorkItems
import work.starlings.android.ui.StarlingsPalette
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.workspace.team.TeamMedia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.ui.toast
import work.starlings.contracts.Pipeline
@Composable
fun SubjectFieldsPane(
    store: WorkStore,
    subject: SubjectRef,
    onSaved: (CrmSubjectDetailWire) -> Unit = {},
) {
    val context = LocalContext.current
    val resources = context.resources
    // Saves are launched in this composition-bound scope, so a save still in flight is cancelled
    // when the pane leaves composition.
    val scope = rememberCoroutineScope()
    val kind = subject.kind
    // Only projects and leads get the revert / save row.
    val editable: Boolean = kind == CrmSubjectKind.PROJECT || kind == CrmSubjectKind.LEAD
    // Without a known module list the spec fields are shown.
    val showSpecFields: Boolean = store.subjectState?.workModules
        ?.any { it.value == "spec_fields" } ?: true

    // These values are keyed by subject.id, so showing another subject starts over with no detail,
    // empty drafts and no errors; saving, reloadVersion and pickDayField are remembered without a
    // key and carry across subjects.
    val detail = remember(subject.id) { mutableStateOf<CrmSubjectDetailWire?>(null) }
    val draft = remember(subject.id) { mutableStateOf(SubjectFieldsDraft()) }
    val saved = remember(subject.id) { mutableStateOf(SubjectFieldsDraft()) }
    val loadError = remember(subject.id) { mutableStateOf<String?>(null) }
    val saveError = remember(subject.id) { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Counter used only as a key of the load effect below; LoadErrorContent's retry adds one to
    // it, which reruns the fetch.
    val reloadVersion = remember { mutableStateOf(0) }
    // Holds "start", "end" or null; any non-null value opens FieldDayDialog at the end of this
    // pane for that field.
    val pickDayField = remember { mutableStateOf<String?>(null) }

    // Runs again whenever the subject changes or the retry counter moves. A successful load goes
    // through applyLoaded, which resets both drafts, so any unsaved edits are replaced by the
    // fresh detail.
    LaunchedEffect(subject.id, reloadVersion.value) {
        try {
            val response =
                store.client.call(WorkRoutes.subjectDetail(kind, subject.id))
            applyLoaded(draft, saved, detail, response.subject)
            loadError.value = null
        } catch (error: Exception) {
            // Cancellation is rethrown so a restarted or left effect ends normally instead of
            // being reported as a load error.
            if (error is CancellationException) throw error
            // The error is recorded only while nothing has been shown yet; once a detail is on
            // screen, a failed reload leaves it in place and shows no message.
            if (detail.value == null) loadError.value = workMessage(error)
        }
    }

    val loaded = detail.value
    // Until a detail arrives, the pane shows either the load error with a retry or a spinner. The
    // early return keeps everything below from running with a null detail.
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

    // Uses equals on the two drafts, so editing a field and then typing it back to its saved text
    // makes dirty false again and disables both buttons.
    val dirty = draft.value != saved.value
    val isSaving = saving.value

    // Binds commitDraft to this pane's state so the save button can call it with no arguments.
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
        // The button row is drawn only for projects and leads; the weighted Spacer pushes revert
        // and save to the end of the row.
        if (editable) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.weight(1f))
                // Revert copies the saved draft over the edits and clears any earlier save error;
                // it is enabled only while there are edits and no save is running.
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
                // The label switches to the saving text while a request runs. The button also
                // needs the draft's canSave for this kind, so a dirty but unsavable draft keeps it
                // disabled.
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
            // A failed save is reported at the top of the scrolling column and stays there until
            // revert or the next save clears it.
            saveError.value?.let { message -> WorkSection { WorkErrorNotice(message) } }
            // The pipeline row and the stage section are built once here because projects and
            // leads place them differently: projects put the pipeline inside the timeline section
            // and the stage after it, while leads put the stage section first.
            val pipelines = store.pipelines
            val pipelineRow: @Composable () -> Unit = {
                FieldPipelineSelect(pipelines, kind, draft.value, update)
            }
            val stageSection: @Composable () -> Unit = {
                WorkSection { FieldStageSelect(pipelines, kind, draft.value, update) }
            }
            // Project layout: basic title, relationships, timeline with pipeline, dates and
            // duration, the stage section, and the spec text fields when the module list allows
            // them.
            if (kind == CrmSubjectKind.PROJECT) {
                WorkSection(
                    leading = { WorkHeaderTitle(resources.getString(R.string.work_fields_basic)) },
                ) {
                    FieldText(
                        draft.value.title,
                        resources.getString(R.string.work_field_title),
                        true,
                        onChange = { update(draft.value.copy(title = it)) },
                    )
                }
                WorkSection(
                    leading = { WorkHeaderTitle(resources.getString(R.string.work_fields_relationships)) },
                ) {
                    RelationRows(resources, kind, loaded)
                }
                WorkSection(
                    leading = { WorkHeaderTitle(resources.getString(R.string.work_fields_timeline)) },
                ) {
                    pipelineRow()
                    WorkDivider()
                    // Tapping a day row only records which field is being picked; FieldDayDialog
                    // at the bottom of the pane writes the chosen day into the draft.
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
                    // Duration in days is chosen from a menu instead of typed, and choosing none
                    // sets it back to null.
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
                        // Each entry pairs a label resource with the field's current text and a
                        // function that returns the draft with that field replaced. For example,
                        // typing "x" into the contract field calls update(draft.copy(contract =
                        // "x")). Dividers go between entries only, never before the first.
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
                            FieldText(
                                field.first,
                                resources.getString(label),
                                true,
                                onChange = { update(field.second(it)) },
                            )
                        }
                    }
                }
            } else if (kind == CrmSubjectKind.LEAD) {
                // Lead layout: the stage section first, then one section titled with the store's
                // singular lead name holding title, pipeline, relations and start date.
                stageSection()
                WorkSection(
                    leading = { WorkHeaderTitle(store.kindNames.lead.singular) },
                ) {
                    FieldText(
                        draft.value.title,
                        resources.getString(R.string.work_field_title),
                        true,
                        onChange = { update(draft.value.copy(title = it)) },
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
                // Every other kind is read-only and uses the loaded detail directly instead of the
                // draft. The industry and URL rows appear only when those values are non-empty.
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
        // The dialog opens on the draft's end date for "end" and its start date for anything else,
        // falling back to today when that date is unset.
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

/** A fresh detail replaces the shown one and resets both the saved fields and the edits. */
private fun applyLoaded(
    draft: MutableState<SubjectFieldsDraft>,
    saved: MutableState<SubjectFieldsDraft>,
    detail: MutableState<CrmSubjectDetailWire?>,
    wire: CrmSubjectDetailWire,
) {
    // The detail is set first, then the saved draft is built from the wire, and the draft is made
    // equal to it, so dirty reads false right after any load or save.
    detail.value = wire
    saved.value = SubjectFieldsDraft.of(wire)
    draft.value = saved.value
}

/** Sends the changed fields through the route of the subject's kind; the answer becomes the saved draft. */
private fun commitDraft(
    kind: CrmSubjectKind,
    scope: CoroutineScope,
    draft: MutableState<SubjectFieldsDraft>,
    saved: MutableState<SubjectFieldsDraft>,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    store: WorkStore,
    subject: SubjectRef,
    resources: Resources,
    onSaved: (CrmSubjectDetailWire) -> Unit,
    detail: MutableState<CrmSubjectDetailWire?>,
) {
    // When update yields null, no request is sent and saving is never set, so the buttons stay as
    // they were.
    val update = draft.value.update(saved.value, kind) ?: return
    saving.value = true
    saveError.value = null
    scope.launch {
        try {
            // The route is chosen by the Update subtype. Both calls answer with a response whose
            // subject is the updated detail.
            val updated = when (update) {
                is SubjectFieldsDraft.Update.Project -> store.client.call(SubjectRoutes.updateProject(subject.id, update.update))
                is SubjectFieldsDraft.Update.Lead -> store.client.call(SubjectRoutes.updateLead(subject.id, update.update))
            }.subject
            // The server's answer becomes both the saved and the edited draft, so a successful
            // save leaves nothing dirty. The toast and onSaved follow only after the state is
            // updated.
            applyLoaded(draft, saved, detail, updated)
            toast(resources.getString(R.string.sharesheet_saved))
            onSaved(updated)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // On failure the draft is left untouched, so the user can retry the same edits; the
            // message appears at the top of the form.
            saveError.value = workMessage(e)
        } finally {
            // The finally block clears saving on success, failure and cancellation alike, which
            // re-enables editing and the buttons.
            saving.value = false
        }
    }
}

/** The pipeline of a project or lead; moving keeps the stage's category where the target has one. */
@Composable
private fun FieldPipelineSelect(
    pipelines: List<Pipeline>,
    kind: CrmSubjectKind,
    draft: SubjectFieldsDraft,
    update: (SubjectFieldsDraft) -> Unit,
) {
    // Menu options are this kind's pipelines as id and label pairs. The selection is the pipeline
    // resolved from the draft's pipelineId, or none when it resolves to nothing.
    val group = SubjectPipelines.of(pipelines, kind)
    MenuPicker(
        LocalContext.current.resources.getString(R.string.home_pipeline),
        group.map { it.id to it.label },
        SubjectPipelines.pipelineOf(pipelines, kind, draft.pipelineId)?.id,
    ) { id ->
        val target = group.first { it.id == id }
        // The stage is recomputed from the old pipeline and status against the target, so pipeline
        // and status change together in one update.
        update(draft.copy(pipelineId = id, status = SubjectPipelines.stageAfterMove(pipelines, kind, draft.pipelineId, draft.status, target)))
    }
}

/** The stage within the draft's pipeline. */
@Composable
private fun FieldStageSelect(
    pipelines: List<Pipeline>,
    kind: CrmSubjectKind,
    draft: SubjectFieldsDraft,
    update: (SubjectFieldsDraft) -> Unit,
) {
    // Stage options come from the pipeline resolved for the draft's pipelineId. The current status
    // is passed in too, and picking an option replaces only status.
    MenuPicker(
        LocalContext.current.resources.getString(R.string.work_status),
        SubjectPipelines.stageChoices(SubjectPipelines.pipelineOf(pipelines, kind, draft.pipelineId), draft.status),
        draft.status,
    ) { update(draft.copy(status = it)) }
}

/** A day of the draft; tapping opens the day picker. */
@Composable
private fun FieldDayRow(label: String, value: LocalDate?, onPick: () -> Unit) {
    // An unset day shows the none text; tapping the row calls onPick whether a day is set or not.
    WorkLabeledRow(label, value?.let(WorkFormat::civilDay) ?: LocalContext.current.resources.getString(R.string.work_none), onPick)
}

/** A count of days picked from a menu; none clears it. */
@Composable
private fun FieldNumberSelect(value: Int?, label: String, onValueChange: (Int?) -> Unit) {
    val none = LocalContext.current.resources.getString(R.string.work_none)
    // The menu holds 91 options: null labelled with the none text, followed by 1 through 90 shown
    // as their numbers.
    MenuPicker(label, listOf<Pair<Int?, String>>(null to none) + (1..90).map { it to it.toString() }, value, onValueChange)
}

@Composable
internal fun WorkLoading(modifier: Modifier = Modifier) {
    // Spinner centred inside a padded box; the caller's modifier decides how wide that box is.
    Box(modifier.padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/**
 * Small accessors over the draft and active-field state, used by paneColumnContent and pickDay.
 */
private fun readDraft(state: MutableState<SubjectFieldsDraft>) = state.value
private fun writeDraft(state: MutableState<SubjectFieldsDraft>, draft: SubjectFieldsDraft) { state.value = draft }
private fun setActiveField(state: MutableState<String?>, field: String?) { state.value = field }

// A project row that opens its subject when tapped.

@Composable
private fun ProjectRow(
    resources: Resources,
    row: CrmRelatedRow,
    status: String,
    onOpenSubject: (SubjectRef) -> Unit,
) {
    val c = Starlings.colors
    // A missing or empty title falls back to the untitled text, and that same text is passed on
    // when the project is opened.
    val title = row.title?.takeIf(String::isNotEmpty)
        ?: resources.getString(R.string.work_untitled)
    // The whole row opens the project subject.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) {
                // The tap builds a project SubjectRef from the row's id and the displayed title,
                // with null as the last argument.
                onOpenSubject(SubjectRef(CrmSubjectKind.PROJECT, row.id, title, null))
            }
            .padding(horizontal = 16.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = title,
            style = StarlingsType.body.copy(fontWeight = FontWeight.Medium),
            color = c.primary,
        )
        // The status caption is drawn only when the caller's label is non-empty.
        if (status.isNotEmpty()) {
            Text(
                text = status,
                style = StarlingsType.caption,
                color = c.secondary,
            )
        }
    }
}

/**
 * Each change reads the draft state again through readDraft, so the copy is based on the current
 * value instead of the one captured when this content was composed.
 */
@Composable
private fun ColumnScope.paneColumnContent(
    resources: Resources,
    onChange: (SubjectFieldsDraft) -> Unit,
    state: MutableState<SubjectFieldsDraft>,
    rowContent: @Composable () -> Unit,
    relation: CrmSubjectKind,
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
    // The row shows today when the draft has no start date, but the draft stays null until a day
    // is actually picked; tapping marks "start" as the active field.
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
    // A long field is multi-line with at least 12 lines, a short one is single-line; uri switches
    // the keyboard to URI input.
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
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
    // The day row appears only while the toggle is on, and tapping it calls onPick to choose
    // another day.
    if (date != null) WorkLabeledRow(label, WorkFormat.civilDay(date)) { onPick() }
}

private fun pickDay(
    field: String?,
    activeField: MutableState<String?>,
    state: MutableState<SubjectFieldsDraft>,
    day: LocalDate,
) {
    // The active field is cleared before the write. Any field other than "end", including null,
    // sets the start date.
    setActiveField(activeField, null)
    val current = readDraft(state)
    writeDraft(
        state,
        if (field == "end") current.copy(endDate = day) else current.copy(startDate = day),
    )
}

/** The organization and contact(s) rows of a detail. A project detail also shows its lead, labelled
 * with the kind's own vocabulary, and "—" when it has none.
 */
@Composable
private fun RelationRows(resources: Resources, kind: CrmSubjectKind, wire: CrmSubjectDetailWire) {
    // The organization name is shown as given, falling back to the none text when it is null.
    WorkLabeledRow(
        label = resources.getString(R.string.work_field_organization),
        value = wire.organizationName ?: resources.getString(R.string.work_none),
    )
    WorkDivider()

    if (kind == CrmSubjectKind.PROJECT) {
        // Kind vocabulary comes from the LocalKindNames composition local. The lead row shows only
        // the first related lead's title, or none.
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
    // A lead has at most one contact through contactId, while other kinds use the contactIds list,
    // which is empty when null.
    val order = if (kind == CrmSubjectKind.LEAD) listOfNotNull(detail.contactId) else detail.contactIds.orEmpty()
    if (order.isEmpty()) return r.getString(R.string.work_none)
    // Names follow the order of the related contacts, not of the id list. A contact's name is
    // preferred, then its email, and a contact with neither is dropped.
    val names = detail.related?.contacts.orEmpty()
        .filter { it.id in order }
        .mapNotNull { it.name ?: it.email }
    // Example: with ids [a, b], where a has a name and b has neither name nor email, one name is
    // found for two ids, so the plural text is returned with 2.
    return when {
        names.size == order.size -> names.joinToString(", ")
        order.size == 1 -> r.getString(R.string.work_fields_one_contact)
        else -> r.getString(R.string.work_fields_n_contacts, order.size)
    }
}

/** The day picker for a `date` field; dates are converted at UTC midnight. */
@Composable
private fun FieldDayDialog(date: LocalDate, onDismiss: () -> Unit, onPick: (LocalDate) -> Unit) {
    val colors = Starlings.colors
    // The picker works in UTC epoch milliseconds, so the day is handed in as UTC midnight and read
    // back at UTC. That way the same calendar day comes back whatever the device's time zone is.
    val state = rememberDatePickerState(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let {
                    // With no day selected, confirming behaves like dismissing.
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

// Event pane: shows the cached event detail at once, refreshes it from the server and lays out
// the error note, the standing note, the about section and the related projects.
@Composable
fun SubjectEventPane(store: WorkStore, subject: SubjectRef, onOpenSubject: (SubjectRef) -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    // The path is built once per subject with snapshotted set, and the same path is used both to
    // read the cache and to fetch.
    val detailPath = remember(subject.id) { WorkRoutes.subjectDetail(CrmSubjectKind.EVENT, subject.id, snapshotted = true) }
    // Starts from the client's cached snapshot for this path, so a previously loaded event shows
    // at once; it is null when nothing is cached.
    var wire by remember(subject.id) {
        mutableStateOf(
            store.client
                .snapshot(detailPath)
                ?.value
                ?.subject,
        )
    }
    var error by remember(subject.id) { mutableStateOf<String?>(null) }
    var loading by remember(subject.id) { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }

    LaunchedEffect(subject.id, reload.value) {
        // The spinner only shows when nothing is cached yet.
        loading = wire == null
        try {
            // A successful fetch replaces the shown detail and clears any earlier error.
            val result = store.client.call<CrmSubjectDetailResponse>(detailPath)
            wire = result.subject
            error = null
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            // A failure keeps whatever detail is already shown and adds the error with a retry
            // above it.
            error = workMessage(failure)
        } finally {
            loading = false
        }
    }

    // runCatching drops any exception from startActivity, such as there being no app to open the
    // link. Remembering the lambda per context keeps it stable across recompositions.
    val openUrl: (String) -> Unit = remember(context) {
        { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    }

    val event = wire
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        error?.let { message -> WorkSection { LoadErrorContent(message, resources, reload) } }
        // The standing note is drawn even before any detail arrives, built from a null detail in
        // that case.
        WorkSection { WorkNote(eventStanding(resources, event)) }
        if (event == null) {
            if (loading) WorkSection { WorkLoading(Modifier.fillMaxWidth()) }
        } else {
            // Each text is trimmed, with null read as empty, so whitespace-only values count as
            // absent in the checks below.
            val host = event.host.orEmpty().trim()
            val partner = event.partner.orEmpty().trim()
            val url = event.url.orEmpty().trim()
            val imageUrl = event.imageUrl.orEmpty().trim()
            val description = event.description.orEmpty().trim()
            // The about section appears only when at least one part has content. published must be
            // exactly false to count, so null does not add the section.
            if (imageUrl.isNotEmpty() || host.isNotEmpty() || partner.isNotEmpty() ||
                url.isNotEmpty() || description.isNotEmpty() || event.published == false
            ) {
                WorkSection(
                    header = { WorkHeaderTitle(resources.getString(R.string.work_about)) },
                ) {
                    EventDetails(imageUrl, store, resources, subject, host, partner, event, url, openUrl, description, colors)
                }
            }
            val projects = event.related?.projects.orEmpty()
            if (projects.isNotEmpty()) {
                WorkSection(header = { WorkHeaderTitle(store.kindNames.project.plural) }) {
                    projects.forEachIndexed { index, row ->
                        if (index > 0) WorkDivider()
                        // Each project row is captioned with its status label resolved through the
                        // project pipelines.
                        ProjectRow(
                            resources,
                            row,
                            SubjectPipelines.label(store.pipelines, CrmSubjectKind.PROJECT, null, row.status),
                            onOpenSubject,
                        )
                    }
                }
            }
        }
    }
}

private fun readDetail(state: androidx.compose.runtime.MutableState<CrmSubjectDetailWire?>) = state.value
private fun readText(state: androidx.compose.runtime.MutableState<String?>) = state.value
private fun readFlag(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun writeFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCount(state: androidx.compose.runtime.MutableState<Int>) = state.value
private fun writeCount(state: androidx.compose.runtime.MutableState<Int>, value: Int) { state.value = value }

// Bumping the counter triggers a reload of the event detail.
@Composable private fun ColumnScope.LoadErrorContent(message: String, resources: Resources, reloadVersion: androidx.compose.runtime.MutableState<Int>) {
    // Both panes use this. The retry adds one to the counter passed in, which is a key of that
    // pane's load effect and so reruns the fetch.
    WorkErrorNotice(message, resources.getString(R.string.work_retry)) { writeCount(reloadVersion, readCount(reloadVersion) + 1) }
}

@Composable private fun ColumnScope.EventDetails(
    mediaId: String, store: WorkStore, resources: Resources, ref: SubjectRef,
    place: String, kind: String, call: CrmSubjectDetailWire, signUpUrl: String,
    openLink: (String) -> Unit, summary: String, palette: StarlingsPalette,
) {
    // mediaId carries the trimmed image URL, place the host, kind the partner and call the event
    // detail. Each row is drawn only when its text is non-empty.
    if (mediaId.isNotEmpty()) EventImage(store, mediaId, resources.getString(R.string.work_event_image_for, ref.title))
    if (place.isNotEmpty()) WorkLabeledRow(resources.getString(R.string.role_host), place)
    if (kind.isNotEmpty()) {
        val partnerUrl = call.partnerUrl?.takeIf { it.isNotEmpty() }
        // The partner row is tappable only when partnerUrl is non-empty; otherwise onOpen is null
        // and LinkRow draws a plain row.
        LinkRow(resources.getString(R.string.work_partner), kind, onOpen = partnerUrl?.let { url -> { openLink(url) } })
    }
    if (signUpUrl.isNotEmpty()) {
        // The sign-up row always opens its URL, and screen readers hear the spoken text instead of
        // the row's contents.
        LinkRow(
            resources.getString(R.string.work_event_sign_up), signUpUrl,
            onOpen = { openLink(signUpUrl) },
            spoken = resources.getString(R.string.work_event_open_sign_up, signUpUrl),
        )
    }
    if (summary.isNotEmpty()) Text(summary, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), color = palette.primary, style = StarlingsType.body)
    if (call.published == false) WorkNote(resources.getString(R.string.work_event_not_on_website))
}

// Joins phase, formatted date and place/location with " · ", skipping empty parts.
private fun eventStanding(r: Resources, detail: CrmSubjectDetailWire?): String {
    val date = detail?.eventDate
    // The phase is computed from the raw date string, the current time and the device zone, and
    // then picks the phrase.
    val phase = WorkItems.eventPhase(date, System.currentTimeMillis(), ZoneId.systemDefault())
    val phraseRes = when (phase) {
        EventPhase.UPCOMING -> R.string.work_event_upcoming
        EventPhase.LIVE -> R.string.work_event_today
        EventPhase.PAST -> R.string.work_event_past
    }
    // The first ten characters are parsed as an ISO local date and formatted in the default
    // locale's full style. A missing or unparseable date gives the no-date text instead.
    val day = date?.take(10)
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.let { DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).format(it) }
        ?: r.getString(R.string.work_no_date_yet)
    // Place and location are trimmed and joined with ", " when both are present. Example: place "
    // Hall " and location null give "Hall", and the whole line then reads phrase · day · Hall,
    // with empty parts skipped.
    return listOf(r.getString(phraseRes), day, listOfNotNull(detail?.place, detail?.location).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", "))
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
}

/** A label and value row; tappable when [onOpen] is set, and read out as [spoken] when given. */
@Composable
private fun LinkRow(label: String, value: String, onOpen: (() -> Unit)?, spoken: String? = null) {
    val colors = Starlings.colors
    // Click handling and the spoken description are added only when given, so a row without onOpen
    // is not announced as a button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onOpen != null) Modifier.clickable(role = Role.Button, onClick = onOpen) else Modifier)
            .then(if (spoken != null) Modifier.semantics { contentDescription = spoken } else Modifier)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = StarlingsType.body, color = colors.primary)
        // The weighted spacer pushes the value to the end of the row; the value stays on one line
        // and is cut with an ellipsis.
        Spacer(Modifier.weight(1f).padding(start = 12.dp))
        Text(
            value,
            style = StarlingsType.body,
            color = if (onOpen != null) colors.accentMark else colors.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** An inline image loaded through the team's media. */
@Composable
private fun EventImage(store: WorkStore, url: String, label: String) {
    // One TeamMedia per store instance, kept across recompositions.
    val media = remember(store) { TeamMedia(store.owner) }
    // produceState starts at null and reruns when the URL changes, so nothing is drawn until an
    // image has loaded.
    val image by produceState<ImageBitmap?>(null, url) {
        value = media.previewImage(url)?.let { bytes ->
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }
    image?.let { bitmap ->
        Image(
            bitmap = bitmap,
            contentDescription = label,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .widthIn(max = 360.dp)
                .heightIn(max = 220.dp)
                .clip(RoundedCornerShape(StarlingsRadius.control)),
            // Fit shows the whole image rather than cropping it.
            contentScale = ContentScale.Fit,
        )
    }
}
