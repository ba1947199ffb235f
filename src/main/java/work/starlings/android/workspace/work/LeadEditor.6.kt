package work.starlings.android.workspace.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkNote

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
    var searched by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var searchFailure by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var createFailure by remember { mutableStateOf<String?>(null) }

    // Keyed on the query, so each keystroke cancels the running block, including its delay and any
    // search in flight; a superseded search can never write its hits.
    LaunchedEffect(query) {
        val trimmed = query.trim()
        // Queries shorter than two trimmed characters never reach search and clear any earlier
        // results or failure.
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
            hits = search(trimmed).map { Relation(it.first, it.second) }
            // Records which query the current hits belong to, so the empty note and the create
            // option can tell a finished search from one still pending.
            searched = trimmed
        } catch (error: Exception) {
            // Cancellation from a newer keystroke is rethrown rather than shown as a search
            // failure.
            if (error is CancellationException) throw error
            hits = emptyList()
            searchFailure = resources.getString(R.string.work_couldnt_search, workMessage(error))
        } finally {
            searching = false
        }
    }

    Column {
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
        // Already-selected relations are removed before the limit, so up to eight unselected hits
        // are shown.
        hits.filter { it.id !in selectedIds }.take(8).forEach { match ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            // In single mode the pick replaces the whole selection.
                            onSelected(if (multiple) selected + match else listOf(match))
                            query = ""
                            // Clearing the hits here hides the list at once instead of waiting for
                            // the effect to rerun on the emptied query.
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

        if (create != null && RelationSearch.canCreate(query, searched, hits.map { it.title }, searching, searchFailure != null)) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !creating, role = Role.Button) {
                            // Runs in the composition's scope rather than the query effect, so
                            // typing during a create does not cancel it; leaving the composition
                            // does.
                            scope.launch {
                                creating = true
                                createFailure = null
                                try {
                                    val (id, name) = create(trimmed)
                                    val relation = Relation(id, name)
                                    onSelected(if (multiple) selected + relation else listOf(relation))
                                    query = ""
                                    hits = emptyList()
                                } catch (error: Exception) {
                                    // Cancellation is rethrown so leaving the composition is not
                                    // reported as a create failure.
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
            // Earlier hits stay listed while a new search runs, so the searching note shows only
            // when there is nothing else to see.
            searching && hits.isEmpty() -> WorkNote(resources.getString(R.string.work_searching))

            // The delegated var cannot be smart-cast, hence the explicit non-null assertion.
            searchFailure != null -> WorkErrorNotice(searchFailure!!)

            // Requiring searched == trimmed keeps "nothing found" hidden during the debounce:
            // after typing "ab" then "abc", searched is still "ab", so no note shows until the
            // "abc" search returns.
            trimmed.length >= 2 && !searching && searched == trimmed && hits.isEmpty() ->
                WorkNote(emptyText)
        }

        createFailure?.let { WorkErrorNotice(it) }

        Spacer(modifier = Modifier.padding(bottom = 2.dp))
    }
}
