package work.starlings.android.workspace.work

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import work.starlings.android.R
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet

private fun organizationsOf(state: MutableState<List<Relation>>): List<Relation> = state.value

@Composable
private fun OrganizationFilterSheet(
    store: WorkStore,
    filter: ContactFilter,
    onDismiss: () -> Unit,
    onChange: (ContactFilter) -> Unit,
) {
    val resources = LocalContext.current.resources
    // Seeds the picker from the current filter, showing the id when no name is stored. With no
    // key, later filter changes do not reset the selection.
    val selected = remember { mutableStateOf(filter.organizationId?.let { id -> listOf(Relation(id, filter.organizationName ?: id)) } ?: emptyList()) }
    // Rebuilt when the filter or callbacks change, so the commit copies the latest filter.
    val done = remember(filter, onChange, onDismiss) {
        {
            // Only the first picked organization is kept. An empty selection clears both id and
            // name from the filter.
            val chosen = organizationsOf(selected).firstOrNull()
            onChange(filter.copy(organizationId = chosen?.id, organizationName = chosen?.name))
            onDismiss()
        }
    }
    WorkSheet(
        title = resources.getString(R.string.work_field_organization),
        cancelLabel = resources.getString(R.string.work_close),
        onCancel = onDismiss,
        commitLabel = resources.getString(R.string.work_done),
        onCommit = done,
    ) {
        WorkSection {
            // Searches organizations through the store.
            val search = remember(store) { store::searchOrganizations }
            RelationPicker(
                searchHint = resources.getString(R.string.work_search_organizations),
                emptyLabel = resources.getString(R.string.work_no_matches),
                selectedRelations = organizationsOf(selected),
                onRelationsChange = { relations -> setOrganizations(selected, relations) },
                searchRelations = search,
            )
        }
    }
}
