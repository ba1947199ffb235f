/*
 * Builds the Compose screens for a subject's interaction history: a timeline pane, rows for
 * interactions and imported chat events, a reader for a single interaction, and a sheet that
 * creates or edits one. SubjectHistoryState does the loading, deleting, saving and name resolving;
 * these composables only call it from effects or from coroutines started in click handlers. Each
 * screen keeps its UI state in Compose state. The pane keeps the filter, the reader keeps a local
 * copy of the interaction, and the editor keeps a draft. The private helpers at the bottom read
 * and write these MutableState holders, so callbacks work on the latest values rather than on
 * values captured earlier. Saving passes the draft through save(), which sets a saving flag before
 * it launches the store call and clears the flag when the call ends.
 */
package work.starlings.android.workspace.work

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Commit
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.MarkdownText
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkMark
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkRow
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.ui.WorkTopBar
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmInteractionType
import work.starlings.contracts.ThreadMessageRefKind
import work.starlings.contracts.ThreadMessageWire

/** One icon per interaction type; unknown types get the edit icon. */
fun interactionIcon(type: CrmInteractionType): ImageVector = when (type.value) {
    "call" -> Icons.Filled.Phone
    "email" -> Icons.Filled.Email
    "meeting" -> Icons.Filled.Videocam
    "web" -> Icons.Filled.Language
    else -> Icons.Filled.Edit
}

/** Timeline of a subject's interactions and events, loaded again whenever the subject changes. */
@Composable
fun SubjectHistoryPane(state: SubjectHistoryState, onOpen: (CrmInteraction) -> Unit) {
    // Resources and the coroutine scope are read once here and passed into subjectHistoryContent,
    // rather than being looked up inside the list builder.
    val resources = LocalContext.current.resources
    // This scope lives as long as the pane stays composed, so work launched from list callbacks is
    // cancelled when the pane leaves the screen.
    val scope = rememberCoroutineScope()
    // The filter resets to ALL when another subject is shown.
    val filter = remember(state.subject.id) { mutableStateOf(InteractionFilter.ALL) }
    // The effect runs load() when the pane first appears and again each time the subject id
    // changes. A load still running for the previous subject is cancelled first.
    LaunchedEffect(state.subject.id) { state.load() }
    // The groups are recomputed on every recomposition. Reading filter.value here makes the pane
    // recompose when the filter changes. LocalDate.now() uses the device's default zone, so day
    // grouping follows the device clock.
    val groups = HistoryTimeline.groups(state.interactions, state.events, filter.value, LocalDate.now())
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The safe cast forwards only interaction entries to onOpen. Any other entry kind gives
        // null, so clicking it does nothing.
        subjectHistoryContent(state, groups, resources, scope, filter) { (it as? HistoryTimeline.Entry.Interaction)?.let { entry -> onOpen(entry.interaction) } }
    }
}

/** One interaction row. [onClick] opens the interaction. */
@Composable
fun InteractionRow(r: Resources, interaction: CrmInteraction, onClick: () -> Unit) {
    // Only NOTE interactions get a strong mark. The trailing meta text takes its kind names from
    // the LocalKindNames composition local, so this row must be composed where that local is
    // provided.
    WorkRow(
        title = OverviewText.interactionTitle(r, interaction),
        onClick = onClick,
        leading = { WorkMark(interactionIcon(interaction.type), 18.dp, strong = interaction.type == CrmInteractionType.NOTE) },
        trailing = { WorkMeta(OverviewText.interaction(r, LocalKindNames.current, interaction)) }
    )
}

/** An imported chat event, interleaved into the history; its icon follows the kind of its first ref. */
@Composable
internal fun EventRow(wire: ThreadMessageWire) {
    // A null refs list, an empty refs list and an unmatched kind all fall through to the else
    // branch and get the bolt icon.
    val kind = wire.refs?.firstOrNull()?.kind
    val icon = when {
        kind == ThreadMessageRefKind.MEETING -> Icons.Filled.Videocam
        kind == ThreadMessageRefKind.TASK -> Icons.Filled.Check
        kind == ThreadMessageRefKind.ISSUE -> Icons.AutoMirrored.Filled.Label
        kind == ThreadMessageRefKind.PULL -> Icons.Filled.CallMerge
        kind == ThreadMessageRefKind.COMMIT -> Icons.Filled.Commit
        kind == ThreadMessageRefKind.RUN -> Icons.Filled.Settings
        kind == ThreadMessageRefKind.RELEASE -> Icons.Filled.Inventory2
        else -> Icons.Filled.Bolt
    }
    // No onClick is passed, so event rows show a message and its send time but cannot be opened.
    // Only task and issue refs get a strong mark.
    WorkRow(
        title = wire.text,
        leading = { WorkMark(icon, 18.dp, strong = kind == ThreadMessageRefKind.TASK || kind == ThreadMessageRefKind.ISSUE) },
        trailing = { WorkMeta(WorkFormat.dateTime(wire.sentAt)) }
    )
}

// Shows one interaction: its facts, body, source link, error notice and actions, plus the
// delete dialog and the edit sheet.
@Composable
fun InteractionReader(
    store: WorkStore,
    state: SubjectHistoryState,
    initial: CrmInteraction,
    organization: Relation?,
    onBack: () -> Unit
) {
    // The context is kept, not only its resources, because opening the source link needs
    // startActivity.
    val context = LocalContext.current
    val resources = context.resources
    val scope = rememberCoroutineScope()
    // Keyed on initial.id, so a different interaction resets the copy. A new initial with the same
    // id does not replace it, which keeps an edit saved here on screen.
    var current by remember(initial.id) { mutableStateOf(initial) }
    // A null value means the edit sheet is closed. Setting a draft opens the sheet.
    var editing by remember { mutableStateOf<InteractionDraft?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // This is true while a delete is in flight, and it disables both action rows.
    var mutating by remember { mutableStateOf(false) }
    // This holds the message shown in the error section. A link that cannot be opened, a failed
    // delete and a successful save each change it.
    var failure by remember { mutableStateOf<String?>(null) }
    // System back does the same as the top bar's back button.
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
        WorkTopBar(title = OverviewText.interactionTitle(resources, current), backLabel = resources.getString(R.string.work_back), onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The string keys keep item identity stable when the optional source and error items
            // appear or disappear.
            item(key = "facts") {
                WorkSection {
                    WorkLabeledRow(label = resources.getString(R.string.work_type), value = OverviewText.interactionType(resources, current.type.value))
                    // Each optional fact puts its divider before its own row. The type row
                    // therefore always comes first, and a missing fact leaves no stray divider.
                    val occurred = HistoryTimeline.date(current)
                    if (occurred != null) {
                        WorkDivider()
                        WorkLabeledRow(label = resources.getString(R.string.work_ix_occurred), value = WorkFormat.dateTime(occurred))
                    }
                    val people = HistoryText.people(current)
                    if (people != null) {
                        WorkDivider()
                        WorkLabeledRow(label = resources.getString(R.string.work_people), value = people)
                    }
                    val minutes = current.durationMinutes
                    if (minutes != null) {
                        WorkDivider()
                        // The duration is converted to Int for the format argument, so 45 minutes
                        // fills the minutes string with 45.
                        WorkLabeledRow(label = resources.getString(R.string.work_ix_duration), value = resources.getString(R.string.work_ix_n_minutes, minutes.toInt()))
                    }
                    // An empty status is treated like a missing one. A status such as "open" is
                    // shown as "Open".
                    val status = current.status?.takeIf(String::isNotEmpty)
                    if (status != null) {
                        WorkDivider()
                        WorkLabeledRow(label = resources.getString(R.string.work_status), value = status.replaceFirstChar { c -> c.titlecase() })
                    }
                }
            }
            item(key = "body") {
                WorkSection(title = { WorkHeaderTitle(HistoryText.bodyTitle(resources, current)) }) {
                    WorkKeyedText(resources, current)
                }
            }
            val url = current.url
            if (url != null) {
                // Only offer the source link when the URL parses and carries a scheme.
                val uri = runCatching { Uri.parse(url) }.getOrNull()?.takeIf { it.scheme != null }
                if (uri != null) {
                    item(key = "source") {
                        WorkSection {
                            WorkActionRow(label = resources.getString(R.string.work_ix_open_source), onClick = {
                                try {
                                    // If no app can handle ACTION_VIEW for this URI, the exception
                                    // is caught and its message is shown in the error section
                                    // instead of crashing.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                } catch (e: ActivityNotFoundException) {
                                    failure = workMessage(e)
                                }
                            })
                        }
                    }
                }
            }
            // The delegated state is copied into a local val so it can be smart-cast and captured
            // by the item lambda.
            val error = failure
            if (error != null) {
                item(key = "error") {
                    WorkSection {
                        WorkErrorNotice(message = error)
                    }
                }
            }
            item(key = "actions") {
                WorkSection {
                    // The draft is built from current, not initial, so an edit after an earlier
                    // save starts from the saved values.
                    WorkActionRow(label = resources.getString(R.string.work_edit), onClick = { editing = InteractionDraft.editing(current, state.subject, organization) }, enabled = !mutating)
                    WorkDivider()
                    WorkActionRow(label = resources.getString(R.string.work_delete), onClick = { confirmDelete = true }, enabled = !mutating, destructive = true)
                }
            }
            // This adds the same trailing spacer item used elsewhere in the history screens.
            item(key = "end", content = SubjectHistoryParts.endSpacer)
        }
    }

    // The dialog stays open during the delete. It closes only on dismiss or on success.
    if (confirmDelete) {
        TaskDeleteDialog(title = OverviewText.interactionTitle(resources, current), onDismiss = { confirmDelete = false }, onDelete = {
            scope.launch {
                mutating = true
                failure = null
                runCatching { state.delete(current.id) }
                    .onSuccess { confirmDelete = false; onBack() }
                    .onFailure { error -> mutating = false; failure = workMessage(error) }
            }
        })
    }

    // A successful save closes the sheet, replaces current so the title and facts show the saved
    // interaction, and clears any old error.
    editing?.let { draft ->
        InteractionEditorSheet(
            store = store,
            state = state,
            initial = draft,
            onDismiss = { editing = null },
            onSaved = { saved ->
                editing = null
                current = saved
                failure = null
            }
        )
    }
}

/**
 * Picks one of three body views in order of precedence: body texts if any exist, else labelled
 * payload fields, else a note saying no text was saved.
 */
@Composable
private fun WorkKeyedText(resources: android.content.res.Resources, interaction: CrmInteraction) {
    val texts = HistoryText.bodyTexts(interaction)
    if (texts.isNotEmpty()) {
        // Each text is capped at 80 lines with an ellipsis. A 1dp border-coloured spacer separates
        // the texts, and none follows the last one.
        Column(modifier = Modifier.fillMaxWidth().background(Starlings.colors.panel), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            texts.forEachIndexed { index, value ->
                Text(text = value, style = StarlingsType.body, color = Starlings.colors.primary, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), maxLines = 80, overflow = TextOverflow.Ellipsis)
                if (index != texts.lastIndex) {
                    Spacer(modifier = Modifier.height(1.dp).fillMaxWidth().background(Starlings.colors.border))
                }
            }
        }
    } else {
        val values = HistoryText.payloadFields(interaction)
        if (values.isNotEmpty()) {
            WorkSection {
                values.forEachIndexed { index, value ->
                    val key = resources.getString(value.label, *value.formatArgs.toTypedArray())
                    // A divider goes before every row except the first.
                    if (index > 0) WorkDivider()
                    WorkLabeledRow(label = key, value = if (value.text.isEmpty()) "—" else value.text)
                }
            }
        } else {
            WorkNote(resources.getString(R.string.work_ix_no_text_saved))
        }
    }
}

/**
 * Lays out a label that takes the remaining width, then a day chip and a time chip. Each chip has
 * its own callback so the caller can open the matching picker.
 */
@Composable
private fun DateTimeRow(
    label: String,
    ms: Long,
    onDay: () -> Unit,
    onTime: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = Starlings.colors.primary,
            style = StarlingsType.body,
        )
        // The spoken text combines the label and the value, so a screen reader announces the row's
        // label together with the day, not the day alone.
        ValueChip(WorkFormat.day(ms), "$label, ${WorkFormat.day(ms)}", onDay)
        Spacer(Modifier.width(8.dp))
        ValueChip(WorkFormat.time(ms), "$label, ${WorkFormat.time(ms)}", onTime)
    }
}

/**
 * Renders a value as a tappable chip. clearAndSetSemantics replaces the Text's own semantics, so
 * accessibility services get only the spoken description and the button role. Because padding
 * comes after clickable, the padded area is part of the touch target.
 */
@Composable
private fun ValueChip(text: String, spoken: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .background(Starlings.colors.field, RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = spoken
                role = Role.Button
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Starlings.colors.primary,
        style = StarlingsType.body,
    )
}

/**
 * Create-or-edit the whole interaction body. The occurred date is its own row;
 * tapping it opens a date or a time picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InteractionEditorSheet(
    store: WorkStore,
    state: SubjectHistoryState,
    initial: InteractionDraft,
    onDismiss: () -> Unit,
    onSaved: (CrmInteraction) -> Unit,
) {
    // The draft is keyed on the edited interaction's id, so every new draft shares the null key.
    // picker is null when no dialog is open, false for the date picker and true for the time
    // picker.
    val resources = LocalContext.current.resources
    val palette = Starlings.colors
    val scope = rememberCoroutineScope()
    val draft = remember(initial.original?.id) { mutableStateOf(initial) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val picker = remember { mutableStateOf<Boolean?>(null) }

    // Resolve the names of the draft's related objects once per edited interaction.
    LaunchedEffect(initial.original?.id) {
        // This runs once per edited interaction id, starting from the current draft rather than
        // `initial`. Related objects the user has not changed meanwhile take the resolved names;
        // other edits made during the request are kept.
        val before = draft.value
        // resolveNames suspends. Comparing before and latest keeps any related object the user
        // changed during the request. For example, if the user picks an organization while names
        // load, that pick stays, and the lead, project and contacts take the resolved values. If
        // nothing changed, the resolved draft replaces the whole draft.
        val resolved = state.resolveNames(before)
        val latest = draft.value
        draft.value = if (latest == before) resolved else latest.copy(
            organization = if (latest.organization == before.organization) resolved.organization else latest.organization,
            lead = if (latest.lead == before.lead) resolved.lead else latest.lead,
            project = if (latest.project == before.project) resolved.project else latest.project,
            contacts = if (latest.contacts == before.contacts) resolved.contacts else latest.contacts,
        )
    }

    // A new draft is titled with the log string, and an existing one with edit.
    val title = resources.getString(if (draft.value.isNew) R.string.work_log else R.string.work_edit)
    // Save is enabled only when the draft can be saved and no save is running. save() checks both
    // conditions again.
    WorkSheet(title = title, closeLabel = resources.getString(R.string.work_close), onDismiss = onDismiss,
        primaryLabel = resources.getString(R.string.work_save), primaryEnabled = draft.value.canSave && !saving.value,
        onPrimary = { save(scope, draft, saving, state, onSaved, error) }) {

        WorkSection {
            // Type
            MenuPicker(
                label = resources.getString(R.string.work_type),
                options = draft.value.typeOptions.map { it to OverviewText.interactionType(resources, it.value) },
                selection = draft.value.type,
                onChange = { t -> draft.value = draft.value.copy(type = t) },
            )
            WorkDivider()
            // Title, kept on one line.
            Box(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Newlines are replaced with spaces, so a pasted multi-line title stays on one
                // line.
                StarlingsField(
                    value = draft.value.title,
                    onValueChange = { v -> draft.value = draft.value.copy(title = v.replace('\n', ' ')) },
                    placeholder = resources.getString(R.string.work_title_field),
                    capitalization = KeyboardCapitalization.Sentences,
                )
            }
            WorkDivider()
            // Occurred date and time.
            DateTimeRow(
                resources.getString(R.string.work_ix_date_time), draft.value.occurredAt,
                onDay = { picker.value = false },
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
                    placeholder = resources.getString(R.string.work_ix_summary),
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
                // The URL is trimmed on every change, so leading and trailing spaces never reach
                // the draft.
                StarlingsField(
                    value = draft.value.url,
                    onValueChange = { v -> draft.value = draft.value.copy(url = v.trim()) },
                    placeholder = resources.getString(R.string.thread_link),
                    keyboardType = KeyboardType.Uri,
                )
            }
        }

        // Related objects, one section each.
        WorkSection(header = { WorkHeaderTitle(resources.getString(R.string.work_field_organization)) }) {
            // The picker reports a list. lastOrNull keeps the most recent choice as the single
            // organization, and an empty list clears it.
            RelationPicker(
                placeholder = resources.getString(R.string.work_search_organizations),
                emptyText = resources.getString(R.string.work_no_organizations_match),
                selected = listOfNotNull(draft.value.organization),
                onSelected = { chosen -> draft.value = draft.value.copy(organization = chosen.lastOrNull()) },
                search = store::searchOrganizations,
            )
        }
        // The section headers for leads and projects use the store's configured singular kind
        // names instead of fixed strings.
        WorkSection(header = { WorkHeaderTitle(store.kindNames.lead.singular) }) {
            LeadPicker(resources, store, draft)
        }
        WorkSection(header = { WorkHeaderTitle(store.kindNames.project.singular) }) {
            ProjectPicker(resources, store, draft)
        }
        WorkSection(header = { WorkHeaderTitle(resources.getString(R.string.work_contacts)) }) {
            // Contacts allow multiple selections, and the chosen list replaces the draft's list as
            // a whole.
            RelationPicker(
                placeholder = resources.getString(R.string.work_search_contacts),
                emptyText = resources.getString(R.string.work_no_contacts_match),
                selected = draft.value.contacts,
                onSelected = { chosen -> draft.value = draft.value.copy(contacts = chosen) },
                search = store::searchContacts,
                multiple = true,
            )
        }
        // This shows the message from the last failed save. It is cleared when a save succeeds.
        error.value?.let { msg ->
            WorkSection { WorkErrorNotice(msg) }
        }
    }

    // Date and time pickers, opened from the date row.
    val zone = ZoneId.systemDefault()
    // The occurred time is shown in the device's zone and recomputed from the draft on each
    // recomposition, so both pickers open on the draft's current local value.
    val now = Instant.ofEpochMilli(draft.value.occurredAt).atZone(zone)
    when (picker.value) {
        false -> {
            // The picker state is created only while this branch is composed, so each opening
            // starts from the draft. DatePicker works in UTC-midnight millis, so the local date is
            // converted that way. For example, at UTC+2, 01:00 local is 23:00 UTC on the previous
            // day, and converting the raw instant would preselect the wrong day.
            val dayState = rememberDatePickerState(
                initialSelectedDateMillis = now.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            )
            DatePickerDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = {
                    TextButton(onClick = { pickDate(dayState, now, draft, picker) }) {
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
            // The picker starts at the draft's local hour and minute and always shows a 24-hour
            // clock.
            val timeState = rememberTimePickerState(now.hour, now.minute, is24Hour = true)
            AlertDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = {
                    TextButton(onClick = { pickTime(now, timeState, draft, picker) }) {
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
        // No picker is open.
        null -> Unit
    }
}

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
    // This check repeats the button's enabled condition, so a second tap that arrives before
    // recomposition disables the button cannot start a second save.
    if (!draftValue(draft).canSave || flagValue(saving)) return
    // The flag is set synchronously, before launch, so the guard above blocks re-entry right away.
    saving.value = true
    scope.launch {
        try {
            // The draft is read when the coroutine runs, and the store returns the saved
            // interaction that is passed on.
            val saved = state.save(draftValue(draft))
            error.value = null
            onSaved(saved)
        } catch (failure: Exception) {
            // Cancellation is rethrown, so leaving the composition mid-save does not show a
            // cancellation as an error message.
            if (failure is CancellationException) throw failure
            error.value = workMessage(failure)
        } finally {
            // The flag is cleared after success, failure and cancellation alike, so the Save
            // button is always re-enabled.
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
    // The placeholder and empty text are formatted with the lead kind's plural name. The
    // remembered onSelected lambda and search object keep the same identity across recompositions.
    // lastOrNull keeps a single lead, or clears it when nothing is chosen.
    RelationPicker(
        placeholder = resources.getString(R.string.work_search_leads, SubjectKindNames.mid(store.kindNames.lead.plural)),
        emptyText = resources.getString(R.string.work_no_leads_match, SubjectKindNames.mid(store.kindNames.lead.plural)),
        selected = listOfNotNull(draftValue(state).lead),
        onSelected = remember(state) {
            { selected -> setDraft(state, draftValue(state).copy(lead = selected.lastOrNull())) }
        },
        search = remember(store) { LeadSubjectSearch(store) },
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
    // Works the same way as the lead picker but sets the project, with strings formatted from the
    // project kind's plural name.
    RelationPicker(
        placeholder = resources.getString(R.string.work_search_projects, SubjectKindNames.mid(store.kindNames.project.plural)),
        emptyText = resources.getString(R.string.work_no_projects_match, SubjectKindNames.mid(store.kindNames.project.plural)),
        selected = listOfNotNull(draftValue(state).project),
        onSelected = remember(state) {
            { selected -> setDraft(state, draftValue(state).copy(project = selected.lastOrNull())) }
        },
        search = remember(store) { ProjectSubjectSearch(store) },
    )
}

/**
 * Replaces only the picked date and preserves the current local time.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun pickDate(
    state: DatePickerState,
    time: ZonedDateTime,
    draft: MutableState<InteractionDraft>,
    picker: MutableState<Boolean?>,
) {
    // A null selection leaves the draft unchanged, but the picker still closes. The millis are UTC
    // midnight, so they are read back in UTC to get the picked date. ZonedDateTime.with then keeps
    // the local time and zone, so 14:35 on one day becomes 14:35 on the picked day.
    state.selectedDateMillis?.let { millis ->
        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
        setDraft(draft, draftValue(draft).copy(occurredAt = time.with(date).toInstant().toEpochMilli()))
    }
    picker.value = null
}

/**
 * Replaces the hour and minute with the picked time and zeroes seconds and nanos.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun pickTime(
    time: ZonedDateTime,
    state: TimePickerState,
    draft: MutableState<InteractionDraft>,
    picker: MutableState<Boolean?>,
) {
    // Only the hour and minute change on the same local date. A draft at 09:41:27.5 with 16:05
    // picked becomes 16:05:00.000, and the instant is then stored as epoch millis.
    setDraft(
        draft,
        draftValue(draft).copy(
            occurredAt = time
                .withHour(state.hour)
                .withMinute(state.minute)
                .withSecond(0)
                .withNano(0)
                .toInstant()
                .toEpochMilli(),
        ),
    )
    // The picker always closes after a pick.
    picker.value = null
}
