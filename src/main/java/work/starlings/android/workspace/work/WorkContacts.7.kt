package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CoreMergeResponseData

@Composable
fun MergeSheet(
    title: String,
    searchPlaceholder: String,
    name: String,
    message: String,
    onDismiss: () -> Unit,
    search: suspend (String) -> List<Pair<String, String>>,
    merge: suspend (String) -> CoreMergeResponseData,
    onMerged: (CoreMergeResponseData) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    val relationsState = remember { mutableStateOf(emptyList<Relation>()) }
    val dialogShown = remember { mutableStateOf(false) }
    val mergingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // The selection is kept as a list of zero or one relation, so its first element is the current
    // choice and an empty list means nothing is chosen.
    val selectedRelation = relationsState.value.firstOrNull()

    // The merge action is enabled only while no merge is running and a relation is selected; it
    // opens the confirmation dialog rather than merging directly.
    WorkSheet(
        title,
        resources.getString(R.string.work_close),
        onDismiss,
        resources.getString(if (mergingState.value) R.string.work_merging else R.string.work_merge),
        !mergingState.value && selectedRelation != null,
        { dialogShown.value = true },
    ) {
        WorkSection(
            header = { WorkHeaderTitle(resources.getString(R.string.work_duplicate)) },
        ) {
            mergeSearchSection(searchPlaceholder, resources, search, relationsState, this)
        }
        errorState.value?.let { error ->
            WorkSection {
                WorkErrorNotice(error)
            }
        }
    }

    // The merge is only started after the user confirms it in this dialog.
    if (dialogShown.value && selectedRelation != null) {
        AlertDialog(
            onDismissRequest = { dialogShown.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmMerge(scope, dialogShown, mergingState, onMerged, merge, selectedRelation, errorState)
                    },
                ) {
                    Text(resources.getString(R.string.work_merge), color = colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogShown.value = false }) {
                    Text(resources.getString(R.string.work_cancel), color = colors.primary)
                }
            },
            title = { mergeRelationRow(resources, name, selectedRelation, colors) },
            text = { Text(message, color = colors.secondary, style = StarlingsType.body) },
            containerColor = colors.elevated,
        )
    }
}

@Composable
private fun mergeSearchSection(
    placeholder: String,
    resources: Resources,
    search: suspend (String) -> List<Pair<String, String>>,
    relationsState: MutableState<List<Relation>>,
    columnScope: ColumnScope,
) {
    val relations = relationsState.value
    val selectedRelation = relations.firstOrNull()
    // Both lambdas are remembered so the same instances are passed on every recomposition. Any
    // query edit clears the selection, so a stale choice can't be merged after the search changes.
    val suggestionNotice = remember { { relationsState.value = emptyList() } }
    // Selecting replaces the list with a single element, keeping the zero-or-one rule.
    val selectRelation = remember { { relation: Relation -> relationsState.value = listOf(relation) } }
    with(columnScope) {
        WorkSearchField(
            query = "",
            onQueryChange = suggestionNotice,
            placeholder = placeholder,
            loadSuggestions = search,
            onSuggestionSelected = selectRelation,
            mapSuggestions = ::mapRelationSuggestions,
            modifier = Modifier,
        )
        // Shows the placeholder while nothing is selected; dismissing clears the selection the
        // same way a query edit does.
        RowDetail(
            value = selectedRelation?.title.orEmpty(),
            placeholder = resources.getString(R.string.work_select),
            onDismiss = suggestionNotice,
        )
    }
}

@Composable
private fun mergeRelationRow(
    resources: Resources,
    name: String,
    relation: Relation,
    palette: StarlingsPalette,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(resources.getString(R.string.work_merge), color = palette.danger, style = StarlingsType.body)
        Text(
            "$name -> ${relation.title}",
            color = palette.primary,
            style = StarlingsType.bodyStrong,
        )
    }
}

private fun confirmMerge(
    scope: CoroutineScope,
    dialogShown: MutableState<Boolean>,
    mergingState: MutableState<Boolean>,
    onMerged: (CoreMergeResponseData) -> Unit,
    merge: suspend (String) -> CoreMergeResponseData,
    relation: Relation,
    errorState: MutableState<String?>,
) {
    // This ignores a second confirm while a merge is in flight. The flags are set before
    // launching, so the sheet's button disables at once.
    if (mergingState.value) return
    dialogShown.value = false
    mergingState.value = true
    // Clears any earlier failure so it isn't shown alongside the new attempt.
    errorState.value = null
    scope.launch {
        runCatching {
            merge(relation.id)
        }.onSuccess { response ->
            mergingState.value = false
            onMerged(response)
        }.onFailure { error ->
            mergingState.value = false
            // A failure whose message is null leaves no error notice, because the section only
            // appears for a non-null value.
            errorState.value = error.message
        }
    }
}
