package work.starlings.android.workspace.work

import android.content.SharedPreferences
import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmContactsResponseFacets

private fun isFilterSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterSheetOpen(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

// Applies a new contacts filter and persists it; a filter without an encoding clears the stored one.
internal fun changeContactsFilter(preferences: SharedPreferences, state: MutableState<ContactFilter>, filter: ContactFilter) {
	// Returning early on an equal filter avoids rewriting preferences when the same choice is
	// picked again.
	if (filter == currentFilter(state)) return
	setCurrentFilter(state, filter)
	preferences.edit {
		val encoded = filter.encoded()
		if (encoded == null) {
			remove("meet.workSidebar.filter.contacts")
		} else {
			putString("meet.workSidebar.filter.contacts", encoded) ?: remove("meet.workSidebar.filter.contacts")
		}
	}
}

@Composable
private fun RowScope.contactsGroupHeader(
    resources: Resources,
    preferences: SharedPreferences,
    palette: StarlingsPalette,
    folded: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    contactsState: MutableState<List<CrmContact>>,
    filterState: MutableState<ContactFilter>,
    facetsState: MutableState<CrmContactsResponseFacets>,
    sheetOpen: MutableState<Boolean>,
) {
    WorkFoldTitle(
        stringResource(R.string.work_contacts),
        isFolded(folded),
        resources.getString(R.string.work_folded),
        resources.getString(R.string.work_open),
        remember(preferences) { { toggleFolded(preferences, folded) } },
    )
    // Pushes the count and filter button to the end of the row.
    Spacer(Modifier.weight(1f))
    // The count appears only after loading, and hasMore lets it show that more contacts exist than
    // are listed.
    if (isLoaded(loaded)) {
        Text(
            ContactLines.count(contacts(contactsState).size, hasMore(hasMoreState)),
            color = palette.Secondary,
            style = StarlingsType.Caption,
        )
    }
    ContactFilterButton(
        currentFilter(filterState),
        facets(facetsState),
        remember(preferences) { { value: ContactFilter -> changeContactsFilter(preferences, filterState, value) } },
        remember { { setFilterSheetOpen(sheetOpen, true) } },
    )
}

// Flips the folded state and remembers it across launches.
private fun toggleFolded(preferences: SharedPreferences, folded: MutableState<Boolean>) {
    setFolded(folded, !isFolded(folded))
    // Writes the value read back after the flip, so the stored flag always matches what is shown.
    preferences.edit().putBoolean("fold.browse.contacts", isFolded(folded)).apply()
}

@Composable
private fun ColumnScope.contactsGroupBody(
    resources: Resources,
    folded: MutableState<Boolean>,
    searchState: MutableState<String>,
    palette: StarlingsPalette,
    retryState: MutableState<Int>,
    errorState: MutableState<String?>,
    loaded: MutableState<Boolean>,
    contactsState: MutableState<List<CrmContact>>,
    filterState: MutableState<ContactFilter>,
    onContactClick: (String) -> Unit,
) {
    // Folding hides the search field and the whole list, not just the rows.
    if (!isFolded(folded)) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            StarlingsField(
                value = searchQuery(searchState),
                onValueChange = remember(searchState) { { value: String -> setSearchQuery(searchState, value) } },
                placeholder = stringResource(R.string.work_search_contacts),
                height = 28.dp,
            )
            Icon(
                Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 14.dp),
                tint = palette.Secondary,
            )
        }
        val s1: String? = errorMessage(errorState)
        if (s1 != null) {
            WorkErrorNotice(
                s1,
                resources.getString(R.string.work_retry),
                remember { { setRetryCount(retryState, retryCount(retryState) + 1) } },
            )
        } else if (!isLoaded(loaded)) {
            WorkPlaceholderRows()
        } else if (contacts(contactsState).isEmpty()) {
            WorkNote(
                stringResource(
                    if (searchQuery(searchState).isBlank() && currentFilter(filterState).isDefault()) {
                        R.string.work_no_contacts
                    } else {
                        R.string.work_nothing_matches
                    }
                )
            )
        }
        // The rows render after whichever notice was chosen above, so any contacts already in the
        // state stay listed beneath an error or the placeholder rows.
        contacts(contactsState).forEach { contact ->
            WorkDivider()
            val s2: String = ContactLines.context(contact)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        role = Role.Button,
                        onClick = remember(onContactClick, contact) { { contactClicked(onContactClick, contact) } },
                    )
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    ContactLines.name(contact) ?: resources.getString(R.string.work_unnamed),
                    color = palette.Primary,
                    maxLines = 1,
                    style = StarlingsType.Body,
                )
                // Rows without context text stay a single line instead of leaving an empty second
                // line.
                if (s2.isNotEmpty()) {
                    Text(
                        s2,
                        color = palette.Secondary,
                        maxLines = 1,
                        style = StarlingsType.Footnote,
                    )
                }
            }
        }
    }
}

private fun contactClicked(onContactClick: (String) -> Unit, contact: CrmContact) {
    // Only the contact's id is handed on.
    onContactClick(contact.id)
}
