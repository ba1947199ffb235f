package work.starlings.android.workspace.work

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind

/** Sheet that creates or edits a lead or project; the target's kind decides which. */
@Composable
fun SubjectEditorSheet(
    store: WorkStore,
    target: SubjectEditorTarget,
    onDismiss: () -> Unit,
    onSaved: (CrmSubjectDetailWire) -> Unit,
) {
    val context = LocalContext.current
    val res = context.resources
    val c = Starlings.colors
    val scope = rememberCoroutineScope()
    val kind = target.kind
    val isLead = kind == CrmSubjectKind.LEAD
    val prefill = target.prefill

    // Fields (blank for new; filled from the loaded subject when editing).
    var title by remember { mutableStateOf(target.subject?.title ?: prefill?.title ?: "") }
    val pipelines = store.pipelines
    var pipelineId by remember { mutableStateOf<String?>(null) }
    var stage by remember {
        mutableStateOf(SubjectPipelines.startStage(pipelines, kind))
    }
    var hasStart by remember { mutableStateOf(isLead) } // leads default to today
    var start by remember { mutableStateOf(LocalDate.now()) }
    var hasEnd by remember { mutableStateOf(false) }
    var end by remember { mutableStateOf(LocalDate.now()) }
    var description by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf(prefill?.notes ?: "") }
    var characteristics by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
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
    var editingTags by remember { mutableStateOf(false) }

    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(target.subject != null) } // editing waits for the subject to load
    var saving by remember { mutableStateOf(false) }
    var planMessage by remember { mutableStateOf<String?>(null) }
    var hadNoOrganization by remember { mutableStateOf(false) }
    var pickerTarget by remember { mutableStateOf<String?>(null) } // "start" / "end"

    val singular = (if (isLead) store.kindNames.lead else store.kindNames.project).singular
    val sheetTitle = res.getString(if (target.subject == null) R.string.work_new_kind else R.string.work_edit_kind, singular)

    // Load the existing subject (to edit) + its repos (projects).
    LaunchedEffect(target) {
        val ref = target.subject ?: return@LaunchedEffect
        try {
            val wire = store.client.call(WorkRoutes.subjectDetail(kind, ref.id)).subject
            title = wire.title; pipelineId = wire.pipelineId
            // A subject with an empty status falls back to the start stage of its kind's
            // pipelines.
            stage = wire.status.ifEmpty { SubjectPipelines.startStage(pipelines, kind) }
            // A lead always shows a start date. A project shows one only if it has one stored;
            // today is the value used if the user turns it on.
            start = SubjectForm.day(wire.startDate) ?: LocalDate.now(); hasStart = isLead || wire.startDate != null
            end = SubjectForm.day(wire.endDate) ?: LocalDate.now(); hasEnd = wire.endDate != null
            description = wire.description ?: ""; url = wire.url ?: ""; notes = wire.notes ?: ""
            characteristics = wire.characteristics ?: emptyMap()
            organization = wire.organizationId?.takeIf { it.isNotEmpty() }
                ?.let { listOf(Relation(it, wire.organizationName ?: it)) }
                ?: emptyList()
            hadNoOrganization = wire.organizationId.isNullOrEmpty()
            // A lead stores one `contactId` and a project a list. Blank ids are dropped, and names
            // start as the ids until resolved below.
            contacts = (if (isLead) listOfNotNull(wire.contactId).filter { it.isNotEmpty() }
            else (wire.contactIds ?: emptyList()).filter { it.isNotEmpty() })
                .map { Relation(it, it) } // ids, not names — loaded below
            if (!isLead) { // a lead has no repos
                // A repo lookup failure leaves an empty list; the rest of the subject still loads.
                repos = runCatching { store.client.call(WorkExtraRoutes.projectRepos(ref.id)).repos }.getOrDefault(emptyList())
            }
            // Loading ends before contact names resolve, so the form becomes usable while the
            // names are still being fetched.
            error = null; loading = false
            if (contacts.isNotEmpty()) { // resolve the party names
                // If the name lookup fails, the contacts keep their ids as display names instead
                // of failing the whole load.
                val names = runCatching { store.contactsNamed(contacts.map { it.id }) }.getOrNull()?.toMap()
                if (names != null) contacts = contacts.map { Relation(it.id, names[it.id] ?: it.title) }
            }
        } catch (e: Exception) {
            // Rethrown so that cancelling the load, for example when the sheet leaves composition,
            // is not shown to the user as a load error.
            if (e is CancellationException) throw e
            error = workMessage(e); loading = false
        }
    }

    // Sends the form to the store and hands the saved record to onSaved.
    fun save() {
        // Blocks a second save while one is in flight, and blocks a save before the loaded subject
        // has filled the fields, which would otherwise send blank values over the stored ones.
        if (saving || loading) return
        saving = true
        error = null
        scope.launch {
            try {
                val saved = store.saveSubject(
                    target = target, kind = kind, prefill = prefill,
                    title = title, pipelineId = pipelineId, status = stage,
                    start = start.takeIf { hasStart }, end = end.takeIf { hasEnd },
                    description = description, url = url, notes = notes,
                    characteristics = characteristics,
                    organizationId = organization.firstOrNull()?.id,
                    contactIds = contacts.map { it.id },
                )
                onSaved(saved)
            } catch (e: Exception) {
                // Cancellation is rethrown rather than shown as a save error; `finally` still
                // clears `saving`.
                if (e is CancellationException) throw e
                error = workMessage(e)
            } finally {
                saving = false
            }
        }
    }

    WorkSheet(
        title = sheetTitle,
        closeLabel = res.getString(R.string.work_close), onDismiss = onDismiss,
        actionLabel = res.getString(if (saving) R.string.work_saving else R.string.work_save),
        actionEnabled = !saving && !loading && title.isNotBlank(),
        onAction = ::save,
    ) {
        if (planMessage != null) NoticeCard(planMessage!!)
        error?.let { NoticeCard(it) }
        if (loading) BodyText(res.getString(R.string.work_loading), muted = true)

        SubjectForm.sections(kind, pipelines).forEach { section ->
            val visibleFields = section.fields.filter { field ->
                !isLead || field != SubjectFormField.ORGANIZATIONS // a lead's org is single and sits on its detail
            }
            // `visibleFields` is empty only when a lead's section holds nothing but organizations.
            if (visibleFields.isEmpty()) return@forEach // don't render an org-less "Company"/"People" header
            WorkGroup(section.localized(res)) {
                visibleFields.forEachIndexed { i, field ->
                    if (i > 0) HorizontalDivider(color = c.outlineVariant)
                    when (field) {
                        SubjectFormField.TITLE -> WorkTextField(res.getString(R.string.work_field_title), title, { title = it }, placeholder = res.getString(R.string.work_placeholder_untitled_kind, kind.singular(res)))
                        SubjectFormField.TYPE -> {
                            val types = pipelines.filter { it.ownerType == kind }
                            WorkPickerRow(res.getString(R.string.work_field_type), types.firstOrNull { it.id == pipelineId }?.localizedName(res), types.map { it.localizedName(res) }) { newName ->
                                val p = types.firstOrNull { it.localizedName(res) == newName } ?: return@WorkPickerRow
                                pipelineId = p.id; stage = p.firstStageId
                                if (kind == CrmSubjectKind.PROJECT) {
                                    // Choosing the done pipeline turns on the end date and sets it
                                    // to today, unless an end is already shown. Any other pipeline
                                    // hides the end date but keeps its value.
                                    val nextHasEnd = p.key == SubjectPipelines.PROJECT_DONE
                                    if (nextHasEnd && !hasEnd) { end = LocalDate.now(); hasEnd = true }
                                    if (!nextHasEnd && hasEnd) hasEnd = false
                                }
                            }
                        }
                        SubjectFormField.CURRENT_STAGE -> {
                            val currentStages = SubjectPipelines.stages(pipelineId, pipelines, kind)
                            WorkPickerRow(res.getString(R.string.work_field_current_stage), currentStages.firstOrNull { it.id == stage }?.localizedName(res), currentStages.map { it.localizedName(res) }) { newName ->
                                val new = currentStages.firstOrNull { it.localizedName(res) == newName } ?: return@WorkPickerRow
                                val old = currentStages.firstOrNull { it.id == stage }
                                stage = new.id
                                // The end-date toggle is only recomputed when the stage key
                                // actually changes, so reselecting the same stage keeps a manual
                                // choice.
                                if (kind == CrmSubjectKind.PROJECT && new.key != old?.key) hasEnd = SubjectForm.shouldHaveEndDate(currentStages, old?.key, new.key)
                            }
                        }
                        // Clearing the date only hides it. The old value stays in `start`, but the
                        // save sends null while `hasStart` is false.
                        SubjectFormField.START -> WorkDateRow(res.getString(R.string.work_field_start_date), hasStart, start, { d -> hasStart = d != null; if (d != null) start = d }, { pickerTarget = "start" })
                        SubjectFormField.END -> if (hasEnd) WorkDateRow(res.getString(R.string.work_field_end_date), true, end, { d -> hasEnd = d != null; if (d != null) end = d }, { pickerTarget = "end" })
                        SubjectFormField.ORGANIZATIONS -> WorkRelationField(organization, { organization = it; planMessage = null }, res.getString(R.string.work_field_organization), res.getString(R.string.work_placeholder_none_yet), canRemove = !isLead, onPlanRemoval = { SubjectForm.singleRelationMessage() })
                        SubjectFormField.CONTACTS -> WorkRelationField(contacts, { contacts = it; planMessage = null }, res.getString(R.string.work_field_contact), res.getString(R.string.work_placeholder_no_contacts), onPlanRemoval = { SubjectForm.singleRelationMessage() })
                        // Repositories are read-only here. Entries without a full name are
                        // skipped, and edits are ignored.
                        SubjectFormField.REPOSITORIES -> WorkRelationField(repos.mapNotNull { r -> r.fullName?.let { Relation(it, it) } }, {}, res.getString(R.string.work_field_github_repository), res.getString(R.string.work_placeholder_link_repository), canRemove = false)
                        SubjectFormField.URL -> WorkTextField(res.getString(R.string.work_field_url), url, { url = it }, placeholder = res.getString(R.string.work_placeholder_optional_url), url = true)
                        SubjectFormField.NOTES -> WorkTextField(res.getString(R.string.work_field_notes), notes, { notes = it }, placeholder = res.getString(R.string.work_placeholder_internal_context_kind, kind.singular(res)), multiline = true)
                        SubjectFormField.DESCRIPTION -> WorkTextField(res.getString(R.string.work_field_description), description, { description = it }, placeholder = res.getString(R.string.work_placeholder_summary_kind, kind.singular(res)), multiline = true)
                        SubjectFormField.TAGS -> if (editingTags) {
                            Text(res.getString(R.string.work_field_tag), color = c.onSurface)
                            SubjectTagsSection(profile = characteristics.mapValues { (_, on) -> if (on) TagState.ON else TagState.OFF }, style = TagDisplayStyle.EDITABLE, onChange = { next -> characteristics = next.mapValues { (_, s) -> s == TagState.ON } })
                        } else {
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

    if (pickerTarget != null) {
        // Date picking: a Material date dialog.
        val pickerKind = pickerTarget ?: return
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = (if (pickerKind == "end") end else start)
                .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { pickerTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Read back in UTC to match the conversion above, so picking the 5th
                        // stores the 5th in any device zone.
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
    // Example: a stored lead whose primary is "c1", saved with contacts [c2, c3], yields
    // PrimaryContactSave(leadId, "c2").
    if (target.kind != CrmSubjectKind.LEAD || contacts.isEmpty()) return null // projects carry contacts but no single primary
    val existingId = target.subject?.id
    val existingPrimary = target.subject?.contactId.orEmpty()
    val next = contacts.first().id
    // There is no action for a new lead, for a lead with no stored primary, or when the first
    // contact is already the primary.
    return if (existingId != null && existingPrimary.isNotEmpty() && existingPrimary != next) {
        PrimaryContactSave(existingId, next)
    } else null
}
