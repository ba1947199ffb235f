package work.starlings.android.workspace.work

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkTopBar
import work.starlings.contracts.CrmInteraction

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
    val context = LocalContext.current
    val resources = context.resources
    val scope = rememberCoroutineScope()
    // Keyed on the id, so a different interaction resets the shown copy, while the same id keeps
    // any edited copy even if the caller passes a new object.
    var current by remember(initial.id) { mutableStateOf(initial) }
    var editing by remember { mutableStateOf<InteractionDraft?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var mutating by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // System back leaves the same way as the top bar's back action.
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
        WorkTopBar(title = OverviewText.interactionTitle(resources, current), backLabel = resources.getString(R.string.work_back), onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            item(key = "facts") {
                WorkSection {
                    WorkLabeledRow(label = resources.getString(R.string.work_type), value = OverviewText.interactionType(resources, current.type))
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
                        WorkLabeledRow(label = resources.getString(R.string.work_ix_duration), value = resources.getString(R.string.work_ix_n_minutes, minutes.toInt()))
                    }
                    // An empty status counts as absent. Only the first character is title-cased,
                    // so "completed" shows as "Completed".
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
            // Same local copy, so the null check holds inside the item.
            val url = current.url
            if (url != null) {
                // Only offer the source link when the URL parses and carries a scheme.
                val uri = runCatching { Uri.parse(url) }.getOrNull()?.takeIf { it.scheme != null }
                if (uri != null) {
                    item(key = "source") {
                        WorkSection {
                            WorkActionRow(label = resources.getString(R.string.work_ix_open_source), onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) })
                        }
                    }
                }
            }
            // Copied into a local value because the delegated state property cannot be smart-cast
            // to non-null.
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
                    // The draft is built from the current copy, so a second edit starts from the
                    // last saved values.
                    WorkActionRow(label = resources.getString(R.string.work_edit), onClick = { editing = InteractionDraft.from(current) }, enabled = !mutating)
                    WorkDivider()
                    WorkActionRow(label = resources.getString(R.string.work_delete), onClick = { confirmDelete = true }, enabled = !mutating, destructive = true)
                }
            }
            item(key = "end", content = { WorkListEnd() })
        }
    }

    if (confirmDelete) {
        TaskDeleteDialog(subject = OverviewText.interactionTitle(resources, current), onDismiss = { confirmDelete = false }, onConfirm = {
            scope.launch {
                // Disables edit and delete while the request runs. It is not reset on success
                // because the screen leaves through onBack.
                mutating = true
                // Clears the notice from an earlier failed attempt before retrying.
                failure = null
                // On failure the dialog stays open, the actions are enabled again and the error
                // appears in the list.
                runCatching { InteractionMutations.delete(store, state, current.id) }
                    .onSuccess { confirmDelete = false; onBack() }
                    .onFailure { error -> mutating = false; failure = OverviewText.error(resources, error) }
            }
        })
    }

    // A saved edit replaces the shown copy directly, so the reader reflects the save without
    // reloading, and any old error is dropped.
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

@Composable
private fun WorkKeyedText(resources: android.content.res.Resources, interaction: CrmInteraction) {
    // Fallback order is body texts, then labelled payload fields, then an empty notice.
    val texts = HistoryText.bodyTexts(interaction)
    if (texts.isNotEmpty()) {
        Column(modifier = Modifier.fillMaxWidth().background(Starlings.colors.surface), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            texts.forEachIndexed { index, value ->
                Text(text = value, style = Starlings.typography.body, color = Starlings.colors.ink, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), maxLines = 80, overflow = TextOverflow.Ellipsis)
                // Separators go only between texts, never after the last one.
                if (index != texts.lastIndex) {
                    Spacer(modifier = Modifier.height(1.dp).fillMaxWidth().background(Starlings.colors.separator))
                }
            }
        }
    } else {
        val values = HistoryText.payloadFields(interaction)
        if (values.isNotEmpty()) {
            WorkSection {
                values.forEachIndexed { index, value ->
                    val key = resources.getString(value.label, *value.formatArgs.toTypedArray())
                    if (index > 0) WorkDivider()
                    // An empty value shows a dash so the row does not look broken.
                    WorkLabeledRow(label = key, value = if (value.text.isEmpty()) "—" else value.text)
                }
            }
        } else {
            WorkListEmpty(title = resources.getString(R.string.work_ix_no_text_saved))
        }
    }
}
