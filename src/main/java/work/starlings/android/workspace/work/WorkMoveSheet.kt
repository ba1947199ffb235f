/*
 * Shows a sheet for picking the CRM subject a task is filed under. A segmented control sets the
 * kind and a search field sets the query, and together they restart an effect that fetches
 * matching subjects through the store's client into local state. Each result row reports its
 * subject through onPick. A searching flag decides between placeholder rows and an empty-state
 * note. Kind button titles come from the workspace's kind names, with built-in labels as a
 * fallback.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import work.starlings.android.R
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.KindNames

/**
 * Move to subject. Pick the board to file the task under: the segmented control
 * switches kind and the field filters the subjects of that kind.
 */
@Composable
fun MoveTaskSheet(
    store: WorkStore,
    onDismiss: () -> Unit,
    onPick: (SubjectRef) -> Unit,
) {
    val resources = LocalContext.current.resources
    val cs = Starlings.colors
    // Starts on PROJECT, the first entry in TASK_KINDS, so the first segment is the one selected
    // when the sheet opens.
    var kind by remember { mutableStateOf(CrmSubjectKind.PROJECT) }
    var query by remember { mutableStateOf("") }
    var matches by remember { mutableStateOf<List<CrmSubjectWire>>(emptyList()) }
    var searching by remember { mutableStateOf(true) }

    // Keyed on kind and query, so each change cancels the running fetch, including its pending
    // delay. A request goes out only after typing pauses for 250 ms.
    LaunchedEffect(kind, query) {
        // Earlier matches stay on screen while the new fetch runs, so placeholders appear only
        // when there is nothing yet to show.
        searching = true
        // Debounce typing; the initial empty query loads at once.
        if (query.isNotEmpty()) delay(250)
        // Other failures become an empty list, so the user sees the empty note rather than an
        // error. Cancellation is rethrown so a superseded fetch stops instead of writing an empty
        // list over the state.
        matches = runCatching { store.client.call(WorkRoutes.subjects(kind, query.trim(), null)).subjects }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        searching = false
    }

    WorkSheet(stringResource(R.string.work_file_under), stringResource(R.string.work_close), onDismiss) {
        // Each kind is paired with its title, and tapping a segment changes kind while the query
        // is kept, which reruns the search for the new kind.
        Segmented(TASK_KINDS.map { it to kindTitle(resources, store.kindNames, it) }, kind) { kind = it }

        Box(Modifier.padding(horizontal = 16.dp)) {
            StarlingsField(
                query,
                { query = it },
                stringResource(R.string.work_search),
            )
        }

        WorkSection {
            matches.forEachIndexed { i, subject ->
                if (i > 0) WorkDivider()
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clickable(role = Role.Button) { onPick(SubjectRef.of(subject)) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(subject.title, color = cs.primary, style = StarlingsType.body)
                    // Null or empty subtitles are skipped, so a row never gets a blank caption
                    // line.
                    subject.subtitle?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = cs.secondary, style = StarlingsType.caption)
                    }
                }
            }
            if (searching && matches.isEmpty()) WorkPlaceholderRows()
            // The note shows only after a finished search found nothing. An empty query means the
            // board has no subjects yet, while a typed query means the search matched nothing.
            if (!searching && matches.isEmpty()) {
                WorkNote(
                    stringResource(
                        if (query.isEmpty())
                            R.string.work_nothing_here_yet
                        else
                            R.string.work_nothing_in_core,
                    ),
                )
            }
        }
    }
}

/**
 * This order sets the order of the segments.
 */
private val TASK_KINDS = listOf(
    CrmSubjectKind.PROJECT,
    CrmSubjectKind.LEAD,
    CrmSubjectKind.ORGANIZATION,
    CrmSubjectKind.EVENT,
)

/**
 * A board title: the singular from the workspace's kind names, else the built-in
 * partner or event label.
 */
private fun kindTitle(r: Resources, names: KindNames, kind: CrmSubjectKind): String =
    SubjectKindNames.singular(names, kind)
        ?: r.getString(
            if (kind == CrmSubjectKind.ORGANIZATION) R.string.work_kind_partner else R.string.work_kind_event,
        )
