/*
 * Shows a bottom sheet for picking a task subject and returns the chosen CrmSubjectWire through
 * onPick. A LaunchedEffect keyed on a retry counter reads the resting list with an empty term into
 * defaults. The picker's search callback reads again for each term and stores the results in
 * searched. On selection, the picked id is looked up across both lists. When the resting read
 * fails, a retry notice appears, and its button bumps the counter so the effect runs again.
 */
package work.starlings.android.workspace.team

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.api.StarlingsClient
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.PickerOption
import work.starlings.android.ui.SearchablePickerRow
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.workspace.work.LocalKindNames
import work.starlings.android.workspace.work.SubjectKindNames
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.KindNames

/**
 * The Peer task's subject: a Project or Lead, chosen through the app's
 * searchable picker. The resting list is read with an empty query; a typed
 * query reads again with the search term.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeerTaskSubjectPicker(
    client: StarlingsClient,
    onDismiss: () -> Unit,
    onPick: (CrmSubjectWire) -> Unit,
) {
    val colors = Starlings.colors
    // Resources are captured here because option() also runs inside the non-composable onSearch
    // callback, where stringResource is unavailable.
    val resources = LocalContext.current.resources
    val names = LocalKindNames.current
    // Skipping the partially expanded state makes the sheet open at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var defaults by remember { mutableStateOf<List<CrmSubjectWire>>(emptyList()) }
    // This keeps the latest search results so an option picked from a search can be resolved back
    // to its wire object. It is not the resting list.
    var searched by remember { mutableStateOf<List<CrmSubjectWire>>(emptyList()) }
    // Starts true so placeholder rows show before the first read finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter: each increment restarts the LaunchedEffect, and its
    // value is never read otherwise.
    var reloadToken by remember { mutableIntStateOf(0) }

    LaunchedEffect(reloadToken) {
        loading = true
        try {
            defaults = PeerTaskSubjects.read(client, "")
            // The error is cleared only after a successful read. After a failure, defaults keeps
            // whatever list it held before.
            error = null
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that leaving the composition or restarting the effect is
            // not shown as an error.
            throw cause
        } catch (cause: Exception) {
            error = teamMessage(cause)
        } finally {
            // Runs on success, failure and cancellation alike, so the placeholders never stay up.
            loading = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.canvas,
    ) {
        SheetHeader(stringResource(R.string.team_file_task_under), stringResource(R.string.work_close), onDismiss)
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ListSection(title = stringResource(R.string.team_file_task_under)) {
                // Only defaults feed the resting options. On a pick, searched is checked before
                // defaults, so an id present in both resolves to the search copy, and an unmatched
                // id calls nothing. A failed search yields an empty list and also empties
                // searched.
                SearchablePickerRow(
                    label = stringResource(
                        R.string.team_task_subject_label,
                        names.project.singular,
                        SubjectKindNames.mid(names.lead.singular),
                    ),
                    placeholder = stringResource(
                        R.string.team_task_subject_placeholder,
                        SubjectKindNames.withArticle(names.project.singular),
                        SubjectKindNames.mid(names.lead.singular),
                    ),
                    options = defaults.map { option(names, resources, it) },
                    selectedId = "",
                    onSelected = { id ->
                        (searched + defaults).firstOrNull { PeerTaskSubjects.optionId(it) == id }?.let(onPick)
                    },
                    noneLabel = stringResource(R.string.team_task_subject_none),
                    onSearch = { term ->
                        runCatching { PeerTaskSubjects.read(client, term) }
                            .onFailure { cause -> if (cause is CancellationException) throw cause }
                            .getOrDefault(emptyList())
                            .also { searched = it }
                            .map { option(names, resources, it) }
                    },
                    searchPlaceholder = stringResource(R.string.team_search),
                )
                // During a retry, loading and the old error are both set, so placeholders and the
                // notice show together until a success clears the error.
                if (loading) WorkPlaceholderRows()
                // The retry only bumps reloadToken, and the LaunchedEffect does the actual reload.
                error?.let { WorkErrorNotice(it, stringResource(R.string.team_retry), { reloadToken += 1 }) }
            }
        }
    }
}

/** Maps a subject to a picker option, labelled with its context kind. */
private fun option(names: KindNames, resources: Resources, wire: CrmSubjectWire) = PickerOption(
    id = PeerTaskSubjects.optionId(wire),
    title = wire.title,
    subtitle = when (PeerTaskSubjects.context(wire)) {
        PeerTaskSubjects.Context.PROJECT -> names.project.singular
        // Partner subjects get a fixed string resource instead of a configurable kind name, unlike
        // the other two contexts.
        PeerTaskSubjects.Context.PARTNER -> resources.getString(R.string.team_subject_partner)
        PeerTaskSubjects.Context.LEAD -> names.lead.singular
    },
    detail = wire.subtitle,
)
