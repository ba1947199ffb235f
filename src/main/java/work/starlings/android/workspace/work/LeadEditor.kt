/*
 * Builds the Compose editor that creates or edits a CRM lead or project, along with the rows,
 * pickers and form rules it is made from. SubjectEditorSheet keeps every field in remembered
 * state. When editing, it fills that state once from the server, then renders the sections
 * SubjectForm.sections picks for the kind. Save passes the values to WorkStore.saveSubject, which
 * creates a subject when the target names none and updates the named one otherwise. RelationPicker
 * searches as the user types, waiting until the query stops changing, and lets the user pick a hit
 * or create a new relation from the text. Extensions on Pipeline, PipelineStage and CrmGithubRepo
 * supply the keys, display names and labels that the pickers compare and show.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Pipeline
import work.starlings.contracts.PipelineStage
import work.starlings.contracts.PipelineStageCategory

/** Sheet that creates or edits a lead or project; the target's kind decides which. */
@Composable
fun SubjectEditorSheet(
    store: WorkStore,
    target: SubjectEditorTarget,
    onDismiss: () -> Unit,
    onSaved: (CrmSubjectDetailWire) -> Unit,
) {
    val context = LocalContext.current
    // Strings come from res.getString rather than stringResource so the same calls work inside
    // click and save callbacks as well as during composition.
    val res = context.resources
    val c = Starlings.colors
    // The scope belongs to this composition, so a save still running when the sheet leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val kind = target.kind
    // isLead changes the defaults (start date on), the visible fields (no organization row, notes
    // and tags instead of URL, description and repositories) and the contact shape (one id instead
    // of a list).
    val isLead = kind == CrmSubjectKind.LEAD
    val prefill = target.prefill

    // Fields (blank for new; filled from the loaded subject when editing).
    var title by remember { mutableStateOf(target.subject?.title ?: prefill?.title ?: "") }
    val pipelines = store.pipelines
    // For a new subject this stays null until the user picks a type. It is passed to the save as
    // null in that case.
    var pipelineId by remember { mutableStateOf<String?>(null) }
    var stage by remember {
        mutableStateOf(SubjectPipelines.startStage(pipelines, kind))
    }
    // A new lead starts with its start switch on and today's date, so it is saved with today as
    // its start unless the user turns the switch off.
    var hasStart by remember { mutableStateOf(isLead) } // leads default to today
    // start and end keep a day even while their switch is off, so turning a switch back on
    // restores the last day. save() sends null for a date whose switch is off.
    var start by remember { mutableStateOf(LocalDate.now()) }
    var hasEnd by remember { mutableStateOf(false) }
    var end by remember { mutableStateOf(LocalDate.now()) }
    var description by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf(prefill?.notes ?: "") }
    // Maps a characteristic key to on or off. Only keys that are on appear as tags in read mode,
    // but the whole map, off entries included, is sent on save.
    var characteristics by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // The organization is held as a list for the relation field, but only its first element is
    // saved. A prefill id without a name is shown with the id as its title.
    var organization by remember {
        mutableStateOf(prefill?.organizationId?.let {
            listOf(Relation(id = it, title = prefill?.organizationName ?: it))
        } ?: emptyList())
    }
    var contacts by remember {
        mutableStateOf(prefill?.contactId?.let {
            listOf(Relation(id = it, title = prefill?.contactName ?: it))
        } ?: emptyList())
    }
    var repos by remember { mutableStateOf(emptyList<CrmGithubRepo>()) }
    // Only the tags row's add action changes this, and it sets it to true. Once opened, the toggle
    // editor stays in place for the rest of this sheet.
    var editingTags by remember { mutableStateOf(false) }

    var error by remember { mutableStateOf<String?>(null) }
    // True only when editing, so the save action stays disabled until the subject has loaded or
    // failed to load.
    var loading by remember { mutableStateOf(target.subject != null) } // editing waits for the subject to load
    var saving by remember { mutableStateOf(false) }
    // Once set, this keeps save disabled for this sheet, so a failed load can never send the blank
    // starting fields over the stored subject.
    var loadFailed by remember { mutableStateOf(false) } // the subject to edit never filled the fields
    var planMessage by remember { mutableStateOf<String?>(null) }
    var hadNoOrganization by remember { mutableStateOf(false) }
    // Holds "start", "end" or null. Any non-null value opens the date dialog for that field.
    var pickerTarget by remember { mutableStateOf<String?>(null) } // "start" / "end"

    // The sheet title uses the workspace's kind names from the store, while the field placeholders
    // below use kind.singular(res).
    val singular = (if (isLead) store.kindNames.lead else store.kindNames.project).singular
    // The new-kind title is used when there is no subject to edit, the edit-kind title otherwise,
    // each with the kind's singular word filled in.
    val sheetTitle = res.getString(if (target.subject == null) R.string.work_new_kind else R.string.work_edit_kind, singular)

    // Load the existing subject (to edit) + its repos (projects).
    LaunchedEffect(target) {
        // A new subject has nothing to load, and its loading flag already started false. The
        // effect is keyed on target, so a different target runs the load again.
        val ref = target.subject ?: return@LaunchedEffect
        try {
            val wire = store.client.call(WorkRoutes.subjectDetail(kind, ref.id)).subject
            title = wire.title; pipelineId = wire.pipelineId
            // An empty status from the server falls back to the kind's start stage instead of
            // leaving no stage selected.
            stage = wire.status.ifEmpty { SubjectPipelines.startStage(pipelines, kind) }
            // A lead keeps its start switch on even without a stored start date. For example, a
            // lead loaded with startDate null gets start = today and hasStart = true, and saving
            // it then writes today as its start.
            start = SubjectForm.day(wire.startDate) ?: LocalDate.now(); hasStart = isLead || wire.startDate != null
            end = SubjectForm.day(wire.endDate) ?: LocalDate.now(); hasEnd = wire.endDate != null
            description = wire.description ?: ""; url = wire.url ?: ""; notes = wire.notes ?: ""
            characteristics = wire.characteristics ?: emptyMap()
            // An empty organization id counts as none. A missing name shows the id as the title.
            organization = wire.organizationId?.takeIf { it.isNotEmpty() }
                ?.let { listOf(Relation(it, wire.organizationName ?: it)) }
                ?: emptyList()
            hadNoOrganization = wire.organizationId.isNullOrEmpty()
            // A lead carries a single contactId and a project a contactIds list. Blank ids are
            // dropped either way, and each title is the id until the names are resolved below.
            contacts = (if (isLead) listOfNotNull(wire.contactId).filter { it.isNotEmpty() }
            else (wire.contactIds ?: emptyList()).filter { it.isNotEmpty() })
                .map { Relation(it, it) } // ids, not names — loaded below
            if (!isLead) { // a lead has no repos
                // A failed repository fetch becomes an empty list, so it cannot fail the whole
                // subject load.
                repos = runCatching { store.client.call(WorkExtraRoutes.projectRepos(ref.id)).repos }.getOrDefault(emptyList())
            }
            // loading is cleared before the contact names are fetched, so the form becomes usable
            // while those names are still showing as ids.
            error = null; loading = false
            if (contacts.isNotEmpty()) { // resolve the party names
                // If the name lookup fails, the ids stay as titles. Ids missing from the result
                // keep their current title; with contacts [a, b] and names {a: "Alpha"}, the rows
                // read "Alpha" and "b".
                val names = runCatching { store.contactsNamed(contacts.map { it.id }) }.getOrNull()?.toMap()
                if (names != null) contacts = contacts.map { Relation(it.id, names[it.id] ?: it.title) }
            }
        } catch (e: Exception) {
            // Catching Exception would also catch the cancellation raised when the target changes
            // or the sheet leaves composition. Rethrowing it keeps that from being shown as a load
            // error.
            if (e is CancellationException) throw e
            error = workMessage(e); loading = false; loadFailed = true
        }
    }

    // Sends the form to the store and hands the saved record to onSaved.
    fun save() {
        // Repeats the action's enabled rule (apart from the blank title), so a double tap during a
        // save, or a save before the load ends or after it fails, does nothing.
        if (saving || loading || loadFailed) return
        saving = true
        error = null
        scope.launch {
            try {
                // Contact ids are passed in display order. A date is null when its switch is off,
                // and only the first organization's id is sent.
                val saved = store.saveSubject(
                    target = target, kind = kind, prefill = prefill,
                    title = title, pipelineId = pipelineId, status = stage,
                    start = start.takeIf { hasStart }, end = end.takeIf { hasEnd },
                    description = description, url = url, notes = notes,
                    characteristics = characteristics,
                    organizationId = organization.firstOrNull()?.id,
                    contactIds = contacts.map { it.id },
                )
                // onSaved runs only when the save succeeds. The sheet does not dismiss itself
                // here; that is left to the caller.
                onSaved(saved)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = workMessage(e)
            } finally {
                // Runs after success, failure or cancellation alike, so the action label and
                // button always return from the saving state.
                saving = false
            }
        }
    }

    // onAction refers to the local save(), which reads the current field state each time it is
    // called.
    WorkSheet(
        title = sheetTitle,
        closeLabel = res.getString(R.string.work_close), onDismiss = onDismiss,
        actionLabel = res.getString(if (saving) R.string.work_saving else R.string.work_save),
        actionEnabled = !saving && !loading && !loadFailed && title.isNotBlank(),
        onAction = ::save,
    ) {
        // Notices are drawn above the form fields, so errors stay visible while scrolling from the
        // top.
        if (planMessage != null) NoticeCard(planMessage!!)
        error?.let { NoticeCard(it) }
        if (loading) BodyText(res.getString(R.string.work_loading), muted = true)

        // Builds each section fresh from the kind and the current pipelines, so the type row
        // appears or disappears as the number of pipelines changes.
        SubjectForm.sections(kind, pipelines).forEach { section ->
            val visibleFields = section.fields.filter { field ->
                !isLead || field != SubjectFormField.ORGANIZATIONS // a lead's org is single and sits on its detail
            }
            // For a lead this drops the whole organization section, because its only field was
            // filtered out above.
            if (visibleFields.isEmpty()) return@forEach // don't render an org-less "Company"/"People" header
            WorkGroup(section.localized(res)) {
                // A divider is drawn before every field except the first, so a one-field section
                // has none.
                visibleFields.forEachIndexed { i, field ->
                    if (i > 0) HorizontalDivider(color = c.border)
                    when (field) {
                        SubjectFormField.TITLE -> WorkTextField(res.getString(R.string.work_field_title), title, { title = it }, placeholder = res.getString(R.string.work_placeholder_untitled_kind, kind.singular(res)))
                        SubjectFormField.TYPE -> {
                            // Only pipelines whose ownerType matches this kind are offered as
                            // types.
                            val types = pipelines.filter { it.ownerType == kind }
                            // The menu hands back a display name, which is mapped back to a
                            // pipeline by comparing names. If two pipelines share a label, the
                            // first one wins.
                            WorkPickerRow(res.getString(R.string.work_field_type), types.firstOrNull { it.id == pipelineId }?.localizedName(res), types.map { it.localizedName(res) }) { newName ->
                                val p = types.firstOrNull { it.localizedName(res) == newName } ?: return@WorkPickerRow
                                // Changing type resets the stage to the new pipeline's first open
                                // stage, or to its first stage when none is open.
                                pipelineId = p.id; stage = p.firstStageId
                                if (kind == CrmSubjectKind.PROJECT) {
                                    // For a project, moving into the pipeline whose key is
                                    // PROJECT_DONE turns the end date on with today. Moving into
                                    // any other pipeline turns it off and keeps the stored day.
                                    val nextHasEnd = p.key == SubjectPipelines.PROJECT_DONE
                                    if (nextHasEnd && !hasEnd) { end = LocalDate.now(); hasEnd = true }
                                    if (!nextHasEnd && hasEnd) hasEnd = false
                                }
                            }
                        }
                        SubjectFormField.CURRENT_STAGE -> {
                            // Stages come from the selected pipeline, or from the kind's default
                            // pipeline when pipelineId is null or unknown.
                            val currentStages = SubjectPipelines.stages(pipelineId, pipelines, kind)
                            WorkPickerRow(res.getString(R.string.work_field_current_stage), currentStages.firstOrNull { it.id == stage }?.localizedName(res), currentStages.map { it.localizedName(res) }) { newName ->
                                val new = currentStages.firstOrNull { it.localizedName(res) == newName } ?: return@WorkPickerRow
                                val old = currentStages.firstOrNull { it.id == stage }
                                stage = new.id
                                // Only a project reacts, and only when the stage key actually
                                // changes. A stage whose category is not OPEN turns the end date
                                // on. An OPEN or unmatched stage turns it off, and the previous
                                // end day is reused if it comes back on.
                                if (kind == CrmSubjectKind.PROJECT && new.key != old?.key) hasEnd = SubjectForm.shouldHaveEndDate(currentStages, old?.key, new.key)
                            }
                        }
                        // Switching off passes null, which keeps start's day. Tapping the date
                        // sets pickerTarget to open the dialog.
                        SubjectFormField.START -> WorkDateRow(res.getString(R.string.work_field_start_date), hasStart, start, { d -> hasStart = d != null; if (d != null) start = d }, { pickerTarget = "start" })
                        // The end row, switch included, is drawn only while hasEnd is true. It can
                        // therefore be turned on only through the type or stage changes above.
                        SubjectFormField.END -> if (hasEnd) WorkDateRow(res.getString(R.string.work_field_end_date), true, end, { d -> hasEnd = d != null; if (d != null) end = d }, { pickerTarget = "end" })
                        // A lead's organization cannot be removed here; its remove action shows
                        // the single-relation message instead. A project's organization can be
                        // removed.
                        SubjectFormField.ORGANIZATIONS -> WorkRelationField(organization, { organization = it; planMessage = null }, res.getString(R.string.work_field_organization), res.getString(R.string.work_placeholder_none_yet), canRemove = !isLead, onPlanRemoval = { SubjectForm.singleRelationMessage() })
                        SubjectFormField.CONTACTS -> WorkRelationField(contacts, { contacts = it; planMessage = null }, res.getString(R.string.work_field_contact), res.getString(R.string.work_placeholder_no_contacts), onPlanRemoval = { SubjectForm.singleRelationMessage() })
                        // Repositories are read-only: edits are ignored, there are no remove rows,
                        // and repositories lacking an owner or a repo name are left out.
                        SubjectFormField.REPOSITORIES -> WorkRelationField(repos.mapNotNull { r -> r.fullName?.let { Relation(it, it) } }, {}, res.getString(R.string.work_field_github_repository), res.getString(R.string.work_placeholder_link_repository), canRemove = false)
                        SubjectFormField.URL -> WorkTextField(res.getString(R.string.work_field_url), url, { url = it }, placeholder = res.getString(R.string.work_placeholder_optional_url), url = true)
                        SubjectFormField.NOTES -> WorkTextField(res.getString(R.string.work_field_notes), notes, { notes = it }, placeholder = res.getString(R.string.work_placeholder_internal_context_kind, kind.singular(res)), multiline = true)
                        SubjectFormField.DESCRIPTION -> WorkTextField(res.getString(R.string.work_field_description), description, { description = it }, placeholder = res.getString(R.string.work_placeholder_summary_kind, kind.singular(res)), multiline = true)
                        SubjectFormField.TAGS -> if (editingTags) {
                            Text(res.getString(R.string.work_field_tag), color = c.primary)
                            // Tag states are converted to TagState for the toggles and back to
                            // Booleans on each change, so the stored map stays key to Boolean.
                            SubjectTagsSection(profile = characteristics.mapValues { (_, on) -> if (on) TagState.ON else TagState.OFF }, style = TagDisplayStyle.EDITABLE, onChange = { next -> characteristics = next.mapValues { (_, s) -> s == TagState.ON } })
                        } else {
                            // Only keys that are on are listed. Removing a tag deletes its key
                            // from the map rather than setting it to false.
                            val onTags = characteristics.filterValues { it }.keys.toList()
                            WorkTagsField(res.getString(R.string.work_field_tag), onTags.map { it.localizedTagName(res) }, onAdd = { editingTags = true }) { label ->
                                onTags.firstOrNull { it.localizedTagName(res) == label }?.let { key -> characteristics = characteristics - key }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog lives inside this if, so its picker state is dropped when it closes and each
    // opening starts from the field's current day.
    if (pickerTarget != null) {
        // Date picking: a Material date dialog.
        val pickerKind = pickerTarget ?: return
        // The Material picker counts its milliseconds in UTC. Turning the day into UTC midnight
        // here, and back at UTC on confirm, keeps the same calendar day whatever the device's time
        // zone.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = (if (pickerKind == "end") end else start)
                .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { pickerTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // A confirm with no selection leaves the date unchanged, but the dialog
                        // still closes.
                        val d = java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneOffset.UTC).toLocalDate()
                        if (pickerKind == "end") end = d else start = d
                    }
                    pickerTarget = null
                }) { Text(res.getString(R.string.work_done), color = c.primary) }
            },
            dismissButton = { TextButton(onClick = { pickerTarget = null }) { Text(res.getString(R.string.work_cancel), color = c.primary) } },
        ) { DatePicker(state = pickerState) }
    }
}

/** Primary-contact change to send along with a lead save, if the first contact differs from the stored one. */
private fun SaveRequestSnapshot.primaryContactAction(): PrimaryContactSave? {
    // Returns null for a project or for an empty contact list, because only a lead has a single
    // primary contact.
    if (target.kind != CrmSubjectKind.LEAD || contacts.isEmpty()) return null // projects carry contacts but no single primary
    val existingId = target.subject?.id
    val existingPrimary = target.subject?.contactId.orEmpty()
    val next = contacts.first().id
    // A change is returned only for a stored lead that already has a primary contact different
    // from the first chosen one. With stored primary c1 and chosen contacts [c2, c1], the result
    // is PrimaryContactSave(lead id, c2). A new lead, an empty stored primary, or an unchanged
    // first contact gives null.
    return if (existingId != null && existingPrimary.isNotEmpty() && existingPrimary != next) {
        PrimaryContactSave(existingId, next)
    } else null
}

// Content of the subject editor's work sections: the notes field, the URL and description
// fields, and the contacts title.

private const val NOTES_ONLY_EDITOR_MAX_LINES = 12

/**
 * With notesOnly it shows just the notes field, capped at NOTES_ONLY_EDITOR_MAX_LINES. Otherwise
 * it shows the URL field, a divider, then the description field capped at 8 lines. It reads and
 * writes the three MutableState holders through the small accessors further down.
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
                // A newline becomes a space rather than being dropped, so pasting "a" and "b" on
                // two lines gives "a b".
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

/**
 * Uses the singular contact heading when the subject has a single contact, and the plural heading
 * otherwise.
 */
@Composable
private fun RowScope.SubjectEditorContactsTitle(
    resources: Resources,
    singleContact: Boolean,
) {
    WorkHeaderTitle(
        resources.getString(if (singleContact) R.string.work_contact else R.string.work_contacts),
    )
}

/**
 * The relation list: the relations selected so far, a search field, the matching hits and,
 * when [create] is given, an option to create a new relation from the query.
 *
 * [search] answers `(id, name)` pairs for a partial query, [create] turns a name into a new
 * `(id, name)` pair.
 */
@Composable
fun RelationPicker(
    placeholder: String,
    emptyText: String,
    selected: List<Relation>,
    onSelected: (List<Relation>) -> Unit,
    search: suspend (String) -> List<Pair<String, String>>,
    create: (suspend (String) -> Pair<String, String>)? = null,
    multiple: Boolean = false,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(emptyList<Relation>()) }
    // Holds the trimmed query that the current hits answer. It lets the no-results note tell a
    // finished empty search apart from one not yet run.
    var searched by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var searchFailure by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var createFailure by remember { mutableStateOf<String?>(null) }

    // Keyed on query, so each keystroke cancels the run before it, delay included. Only text left
    // unchanged for 250 ms reaches search.
    LaunchedEffect(query) {
        val trimmed = query.trim()
        // Length is counted after trimming. " a " counts as one character and clears the results,
        // while "ab" goes on to search.
        if (trimmed.length < 2) {
            hits = emptyList()
            searchFailure = null
            searching = false
            return@LaunchedEffect
        }
        // Debounce typing before searching.
        delay(250)
        searching = true
        searchFailure = null
        try {
            // On success, hits and searched are updated together, so searched always names the
            // text these hits came from.
            hits = search(trimmed).map { Relation(it.first, it.second) }
            searched = trimmed
        } catch (error: Exception) {
            // A newer keystroke cancels a running search. Rethrowing keeps that cancellation from
            // being shown as a search failure.
            if (error is CancellationException) throw error
            hits = emptyList()
            // A failure empties the hits but leaves searched unchanged.
            searchFailure = resources.getString(R.string.work_couldnt_search, workMessage(error))
        } finally {
            searching = false
        }
    }

    Column {
        // Each selected relation gets a row. Its remove button drops every entry with that id.
        selected.forEach { relation ->
            val removeLabel = resources.getString(R.string.work_remove_named, relation.title)
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.accent)
                Text(relation.title, style = StarlingsType.body, color = colors.primary, maxLines = 1, modifier = Modifier.weight(1f))
                Box(
                    modifier =
                        Modifier
                            .size(32.dp)
                            .clickable(role = Role.Button) { onSelected(selected.filterNot { it.id == relation.id }) }
                            .clearAndSetSemantics {
                                contentDescription = removeLabel
                                role = Role.Button
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.secondary)
                }
            }
            WorkDivider()
        }

        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                StarlingsField(value = query, onValueChange = { query = it }, placeholder = placeholder)
            }
            if (searching) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(start = 8.dp).size(16.dp),
                    color = colors.secondary,
                    strokeWidth = 2.dp,
                )
            }
        }

        val selectedIds = selected.map { it.id }.toSet()
        // Hits already selected are hidden, and at most eight of the remaining hits are shown.
        hits.filter { it.id !in selectedIds }.take(8).forEach { match ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            // In multiple mode the pick is appended; otherwise it replaces the
                            // selection. Clearing query restarts the effect above, which then
                            // resets the search state because the text is now under two
                            // characters.
                            onSelected(if (multiple) selected + match else listOf(match))
                            query = ""
                            hits = emptyList()
                            createFailure = null
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.AddCircleOutline, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.secondary)
                Text(match.title, style = StarlingsType.body, color = colors.primary, maxLines = 1)
            }
        }

        val trimmed = query.trim()

        // The create row depends on the raw query, the last searched text, the hit titles, whether
        // a search is running, and whether the last search failed.
        if (create != null && RelationSearch.canCreate(query, searched, hits.map { it.title }, searching, searchFailure != null)) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !creating, role = Role.Button) {
                            scope.launch {
                                creating = true
                                createFailure = null
                                try {
                                    // On failure, query and hits are left as they are and the
                                    // error is shown, so the user can tap create again with the
                                    // same text.
                                    val (id, name) = create(trimmed)
                                    val relation = Relation(id, name)
                                    onSelected(if (multiple) selected + relation else listOf(relation))
                                    query = ""
                                    hits = emptyList()
                                } catch (error: Exception) {
                                    if (error is CancellationException) throw error
                                    createFailure = workMessage(error)
                                } finally {
                                    creating = false
                                }
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.AddCircleOutline, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.secondary)
                Column(modifier = Modifier.weight(1f)) {
                    Text(resources.getString(R.string.work_create_organization), style = StarlingsType.callout.copy(fontWeight = FontWeight.Medium), color = colors.primary)
                    Text(trimmed, style = StarlingsType.footnote, color = colors.secondary, maxLines = 1)
                }
                if (creating) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.secondary, strokeWidth = 2.dp)
                }
            }
        }

        when {
            // Only the first matching case is shown. The no-results note needs searched ==
            // trimmed, so after typing "acme" past an empty "acm" search, no note appears until
            // the "acme" search finishes.
            searching && hits.isEmpty() -> WorkNote(resources.getString(R.string.work_searching))

            searchFailure != null -> WorkErrorNotice(searchFailure!!)

            trimmed.length >= 2 && !searching && searched == trimmed && hits.isEmpty() ->
                WorkNote(emptyText)
        }

        // The create error is drawn apart from the search notes above, so both can show at once.
        createFailure?.let { WorkErrorNotice(it) }

        Spacer(modifier = Modifier.padding(bottom = 2.dp))
    }
}

/**
 * The accessors below only read or write a MutableState's value. They let the relation and editor
 * helpers take state holders as parameters instead of delegated variables.
 */
private fun searchText(state: MutableState<String>): String = state.value

private fun relationsOf(state: MutableState<List<Relation>>): List<Relation> = state.value

private fun selectedText(state: MutableState<String>): String = state.value

private fun isOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pickedText(state: MutableState<String>): String = state.value

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun draftText(state: MutableState<String?>): String? = state.value

private fun resetQuery(state: MutableState<String>, value: String) { state.value = value }

private fun resetRelations(state: MutableState<List<Relation>>, value: List<Relation>) { state.value = value }

private fun resetSelection(state: MutableState<String?>, value: String?) { state.value = value }

private fun notesText(state: MutableState<String>): String = state.value

private fun setNotesText(state: MutableState<String>, value: String) { state.value = value }

private fun urlText(state: MutableState<String>): String = state.value

private fun setUrlText(state: MutableState<String>, value: String) { state.value = value }

private fun descriptionText(state: MutableState<String>): String = state.value

private fun setDescriptionText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Appends the relation in multi mode or replaces the list otherwise, then clears the query, the
 * held relations and the selection.
 */
fun chooseRelation(
    onChange: (List<Relation>) -> Unit,
    multi: Boolean,
    current: List<Relation>,
    query: MutableState<String>,
    relations: MutableState<List<Relation>>,
    selection: MutableState<String?>,
    relation: Relation
) {
    onChange(if (multi) current + relation else listOf(relation))
    resetQuery(query, "")
    resetRelations(relations, emptyList())
    resetSelection(selection, null)
}

/**
 * Keeps every relation whose id differs, so duplicate entries with that id are all removed.
 */
private fun removeRelation(onChange: (List<Relation>) -> Unit, current: List<Relation>, relation: Relation) {
    onChange(current.filter { it.id != relation.id })
}

private fun pickRelation(
    relation: Relation,
    onChange: (List<Relation>) -> Unit,
    multi: Boolean,
    current: List<Relation>,
    query: MutableState<String>,
    relations: MutableState<List<Relation>>,
    selection: MutableState<String?>
) {
    chooseRelation(onChange, multi, current, query, relations, selection, relation)
}

/**
 * Marks busy and clears the selection before launching. When create returns a relation it is
 * chosen like a pick; a null result leaves the list unchanged. busy is cleared after create
 * returns.
 */
private fun startRelationJob(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    selection: MutableState<String?>,
    create: suspend (String) -> Relation?,
    text: String,
    onChange: (List<Relation>) -> Unit,
    multi: Boolean,
    current: List<Relation>,
    relations: MutableState<List<Relation>>,
    query: MutableState<String>
) {
    setExpanded(busy, true)
    resetSelection(selection, null)
    scope.launch {
        val relation = create(text)
        if (relation != null) {
            chooseRelation(onChange, multi, current, query, relations, selection, relation)
        }
        setExpanded(busy, false)
    }
}

/**
 * Appends " *" to the label when the field is required.
 */
private fun caption(resources: Resources, label: Int, required: Boolean): String =
    resources.getString(label) + (if (required) " *" else "")

@Composable
fun StagePickers(
    pipelines: List<Pipeline>,
    kind: CrmSubjectKind,
    pipelineId: String?,
    status: String,
    onPick: (String?, String) -> Unit,
) {
    val resources = LocalContext.current.resources
    // group is the kind's pipelines, and pipeline is the current one resolved from pipelineId.
    val group = SubjectPipelines.of(pipelines, kind)
    val pipeline = SubjectPipelines.pipelineOf(pipelines, kind, pipelineId)
    // The pipeline control is shown only when there is more than one pipeline to pick.
    if (group.size > 1 && pipeline != null) {
        MenuPicker(
            label = resources.getString(R.string.home_pipeline),
            options = group.map { it.id to it.label },
            selection = pipeline.id,
            // Moves only to a pipeline of this group other than the current one.
            onChange = remember(group, pipeline, onPick, pipelines, kind, pipelineId, status) {
                { target ->
                    val breakdownTarget = group.firstOrNull { it.id == target }
                    // Ignores a pick of the current pipeline, or of an id outside the group.
                    // Otherwise the stage is moved with stageAfterMove.
                    if (breakdownTarget != null && target != pipeline.id) {
                        onPick(
                            target,
                            SubjectPipelines.stageAfterMove(
                                pipelines,
                                kind,
                                pipelineId,
                                status,
                                breakdownTarget,
                            ),
                        )
                    }
                }
            },
        )
        WorkDivider()
    }
    // The status menu lists SubjectPipelines.stageChoices for the resolved pipeline and the
    // current status.
    MenuPicker(
        label = resources.getString(R.string.work_status),
        options = SubjectPipelines.stageChoices(pipeline, status),
        selection = status,
        onChange = remember(pipelineId, onPick) { { stage -> onPick(pipelineId, stage) } },
    )
}

/** A save as sent: the subject as loaded (null for a new one) and the contacts chosen, the primary first. */
data class SaveRequestSnapshot(val target: Loaded, val contacts: List<Relation>) {
    /**
     * primaryContactAction reads the kind, and the subject's id and stored contactId, from this
     * holder.
     */
    data class Loaded(val kind: CrmSubjectKind, val subject: CrmSubjectDetailWire?)
}

/** The lead [leadId]'s primary contact, to change to [contactId]. */
data class PrimaryContactSave(val leadId: String, val contactId: String)

/** Creates the target's subject, or updates the one it names, from the editor's values. */
suspend fun WorkStore.saveSubject(
    target: SubjectEditorTarget, kind: CrmSubjectKind, prefill: LeadPrefill?,
    title: String, pipelineId: String?, status: String, start: LocalDate?, end: LocalDate?,
    description: String, url: String, notes: String, characteristics: Map<String, Boolean>,
    organizationId: String?, contactIds: List<String>,
): CrmSubjectDetailWire {
    /**
     * The draft lists the fields in the order SubjectForm.Draft takes them: kind, title, status,
     * dates, text fields, organization, contacts, characteristics, then pipelineId.
     */
    val draft = SubjectForm.Draft(kind, title, status, start, end, description, url, notes, organizationId, contactIds, characteristics, pipelineId)
    /**
     * A target without a subject is created from the draft; otherwise the named subject is updated
     * by its id.
     */
    val subject = target.subject ?: return createSubject(SubjectForm.create(draft))
    return updateSubject(kind, subject.id, draft)
}

/** The subject editor's fields. */
enum class SubjectFormField { TITLE, TYPE, CURRENT_STAGE, START, END, ORGANIZATIONS, CONTACTS, REPOSITORIES, URL, NOTES, DESCRIPTION, TAGS }

/** One titled group of the subject editor's fields. */
data class SubjectFormSection(@StringRes val title: Int, val fields: List<SubjectFormField>) {
    /**
     * Resolves the section's title resource against the given resources.
     */
    fun localized(res: Resources): String = res.getString(title)
}

/**
 * The editor's groups for [kind]: the type only where the kind has more than one pipeline; a lead
 * with its start date, notes and tags, a project with its end date, website, description and
 * repositories.
 */
fun SubjectForm.sections(kind: CrmSubjectKind, pipelines: List<Pipeline>): List<SubjectFormSection> {
    val lead = kind == CrmSubjectKind.LEAD
    // The type row is included only when the kind has more than one pipeline.
    val type = SubjectFormField.TYPE.takeIf { SubjectPipelines.of(pipelines, kind).size > 1 }
    // There are always five sections. For a lead with one pipeline: Basic [TITLE, CURRENT_STAGE],
    // Dates [START], Organization [ORGANIZATIONS], People [CONTACTS], Details [NOTES, TAGS]. The
    // editor then drops the lead's organization section.
    return listOf(
        SubjectFormSection(R.string.work_fields_basic, listOfNotNull(SubjectFormField.TITLE, type, SubjectFormField.CURRENT_STAGE)),
        SubjectFormSection(R.string.work_dates, listOfNotNull(SubjectFormField.START, SubjectFormField.END.takeIf { !lead })),
        SubjectFormSection(R.string.work_field_organization, listOf(SubjectFormField.ORGANIZATIONS)),
        SubjectFormSection(R.string.work_people, listOf(SubjectFormField.CONTACTS)),
        SubjectFormSection(
            R.string.work_details,
            if (lead) listOf(SubjectFormField.NOTES, SubjectFormField.TAGS)
            else listOf(SubjectFormField.URL, SubjectFormField.DESCRIPTION, SubjectFormField.REPOSITORIES),
        ),
    )
}

/** A project shows its end date once it moves into a finished stage, and hides it back in an open one. */
fun SubjectForm.shouldHaveEndDate(stages: List<PipelineStage>, from: String?, to: String): Boolean =
    stages.firstOrNull { it.key == to }?.category.let { it != null && it != PipelineStageCategory.OPEN }

/** What a relation field that must keep its one relation says when asked to drop it. */
@StringRes
fun SubjectForm.singleRelationMessage(): Int = R.string.thread_choose_at_least_one

/** The pipeline key of a project that is done. */
val SubjectPipelines.PROJECT_DONE: String get() = "done"

/** The stages of the pipeline [pipelineId] of [kind] (its default when unknown). */
fun SubjectPipelines.stages(pipelineId: String?, pipelines: List<Pipeline>, kind: CrmSubjectKind): List<PipelineStage> =
    pipelineOf(pipelines, kind, pipelineId)?.stages.orEmpty()

/** The subject kind a pipeline belongs to. */
val Pipeline.ownerType: CrmSubjectKind? get() = CrmSubjectKind.known.firstOrNull { SubjectPipelines.kindOf(it) == kind }

/**
 * A pipeline's key is its id, so the PROJECT_DONE check matches a pipeline whose id is "done".
 */
val Pipeline.key: String get() = id

/** Where a subject moved into this pipeline lands: its first open stage, else its first. */
val Pipeline.firstStageId: String
    get() = (SubjectPipelines.firstStage(this, PipelineStageCategory.OPEN) ?: stages.firstOrNull())?.id.orEmpty()

/** The server renders pipeline and stage names in the workspace's language. */
fun Pipeline.localizedName(res: Resources): String = label

/**
 * A stage's key is its id, so stage changes and shouldHaveEndDate compare stage ids.
 */
val PipelineStage.key: String get() = id

/**
 * Returns the server-supplied label as it is.
 */
fun PipelineStage.localizedName(res: Resources): String = label

/** The kind's word in sentence position ("untitled lead"), leads and projects by their default names. */
fun CrmSubjectKind.singular(res: Resources): String =
    SubjectKindNames.mid(SubjectKindNames.singular(SubjectKindNames.defaults, this) ?: res.getString(R.string.work_kind_subject))

/** A characteristic key as a tag's name: "budget_availability" reads "Budget availability". */
fun String.localizedTagName(res: Resources): String = ContactFieldText.characteristic(this)

/** "owner/repo", or null for a repository without both. */
val CrmGithubRepo.fullName: String? get() = "$owner/$repo".takeIf { owner.isNotBlank() && repo.isNotBlank() }

/**
 * The toggles' two states, converted to and from the Boolean characteristics map.
 */
enum class TagState { ON, OFF }

/**
 * EDITABLE is the only style, so every tag toggle is drawn enabled.
 */
enum class TagDisplayStyle { EDITABLE }

/** A notice card: the plan's word or an error, in ink on the panel. */
@Composable
fun NoticeCard(text: String) = WorkSection { WorkErrorNotice(text) }

/**
 * Muted text uses the secondary color, and normal text the primary color.
 */
@Composable
fun BodyText(text: String, muted: Boolean = false) =
    Text(text, Modifier.padding(horizontal = 16.dp), if (muted) Starlings.colors.secondary else Starlings.colors.primary, style = StarlingsType.body)

/** A titled group of the editor's rows. */
@Composable
fun WorkGroup(title: String, content: @Composable ColumnScope.() -> Unit) = WorkSection(title, content = content)

/** A labelled text field; [url] asks for the URL keyboard, [multiline] lets the text wrap. */
@Composable
fun WorkTextField(label: String, value: String, onChange: (String) -> Unit, placeholder: String = "", multiline: Boolean = false, url: Boolean = false) {
    // The label sits above the field, and the same label is passed to StarlingsField.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(label, Modifier.padding(bottom = 4.dp), Starlings.colors.secondary, style = StarlingsType.footnote)
        // A multiline field wraps, up to 8 lines. A single-line field keeps one line, and the URL
        // keyboard is used only when url is set.
        StarlingsField(value, onChange, placeholder, label = label, keyboardType = if (url) KeyboardType.Uri else KeyboardType.Text, singleLine = !multiline, maxLines = 8)
    }
}

/** A labelled row whose menu picks one of [options]; it shows [value]. */
@Composable
fun WorkPickerRow(label: String, value: String?, options: List<String>, onPick: (String) -> Unit) =
    ChoiceMenuRow(label, value.orEmpty(), options.map { MenuChoice(it, checked = it == value, run = { onPick(it) }) })

/** A date that can be left out: its switch, and while on, the day, which opens the picker. */
@Composable
fun WorkDateRow(label: String, enabled: Boolean, date: LocalDate, onToggle: (LocalDate?) -> Unit, onPick: () -> Unit) {
    // Switching on passes the day currently held, so the earlier value returns. Switching off
    // passes null.
    StarlingsToggle(label, enabled, { on -> onToggle(if (on) date else null) }, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
    // The day row appears only while the switch is on, and tapping it calls onPick.
    if (enabled) WorkLabeledRow(label, WorkFormat.civilDay(date), onPick)
}

/**
 * The relations a subject has, each with its remove action; [placeholder] while there are none. A
 * relation that can't be removed says why through [onPlanRemoval].
 */
@Composable
fun WorkRelationField(
    relations: List<Relation>,
    onEdit: (List<Relation>) -> Unit,
    label: String,
    placeholder: String,
    canRemove: Boolean = true,
    onPlanRemoval: (() -> Int)? = null,
) {
    val res = LocalContext.current.resources
    // Holds the resource id returned by onPlanRemoval. Once set, the note stays visible while this
    // field remains in composition.
    var note by remember { mutableStateOf<Int?>(null) }
    // With no relations, a single row shows the placeholder.
    if (relations.isEmpty()) WorkLabeledRow(label, placeholder)
    relations.forEach { relation ->
        WorkLabeledRow(label, relation.title)
        // A remove row appears when removal is allowed or when there is a reason to show instead.
        if (canRemove || onPlanRemoval != null) {
            // Removing takes out the first element equal to this relation. A field that cannot
            // remove shows the message id from onPlanRemoval instead.
            WorkActionRow(res.getString(R.string.work_remove_named, relation.title), compact = true, onClick = {
                if (canRemove) onEdit(relations - relation) else note = onPlanRemoval?.invoke()
            })
        }
    }
    note?.let { WorkNote(stringResource(it)) }
}

/** The tags that are on, each with its remove action; the row opens the tag editor. */
@Composable
fun WorkTagsField(label: String, tags: List<String>, onAdd: () -> Unit, onRemove: (String) -> Unit) {
    val res = LocalContext.current.resources
    // All tags are shown on one row joined with ", ", and tapping that row calls onAdd.
    WorkLabeledRow(label, tags.joinToString(", "), onAdd)
    tags.forEach { tag -> WorkActionRow(res.getString(R.string.work_remove_named, tag), compact = true, onClick = { onRemove(tag) }) }
}

/** A switch for each of a subject's tags. */
@Composable
fun SubjectTagsSection(profile: Map<String, TagState>, style: TagDisplayStyle, onChange: (Map<String, TagState>) -> Unit) {
    // Each toggle sends back the whole profile with only its own key replaced.
    val res = LocalContext.current.resources
    profile.forEach { (key, state) ->
        StarlingsToggle(
            key.localizedTagName(res), state == TagState.ON,
            { on -> onChange(profile + (key to if (on) TagState.ON else TagState.OFF)) },
            Modifier.padding(horizontal = 16.dp), enabled = style == TagDisplayStyle.EDITABLE,
        )
    }
}

// Checklist toggles for the pipeline stage matching the given status; shows nothing
// when no stage matches or the stage has no checklist.
@Composable
fun StageChecklistSection(
    pipelines: List<Pipeline>,
    kind: CrmSubjectKind,
    pipelineId: String?,
    status: String,
    characteristics: Map<String, Boolean>?,
    onChange: (Map<String, Boolean>) -> Unit,
) {
    val context = LocalContext.current
    // Draws nothing when no stage of the resolved pipeline matches the status.
    val stage = SubjectPipelines.stageOf(pipelines, kind, pipelineId, status) ?: return
    val items = stage.rules.checklist
    // Draws nothing when the stage's checklist is empty.
    if (items.isEmpty()) return
    WorkSection(
        title = { WorkHeaderTitle(stage.label) },
        description = context.resources.getString(
            R.string.work_n_checked,
            StageChecklist.count(items, characteristics),
            items.size,
        ),
    ) {
        items.forEachIndexed { index, item ->
            if (index > 0) WorkDivider()
            // Each change sends the full map from StageChecklist.merged, so the caller replaces
            // the characteristics as a whole.
            StarlingsToggle(
                label = item.label,
                checked = StageChecklist.isSet(item.key, characteristics),
                onCheckedChange = { set -> onChange(StageChecklist.merged(items, characteristics, item.key, set)) },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
    }
}

/** Translated title for a touch source key. */
fun touchSourceTitle(r: android.content.res.Resources, key: String): String = when (key) {
    "support_case" -> r.getString(R.string.work_touch_support)
    "readiness_assessment" -> r.getString(R.string.work_touch_readiness)
    "pricing_request" -> r.getString(R.string.work_touch_pricing)
    else -> r.getString(R.string.work_touch_contact)
}
