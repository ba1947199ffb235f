/*
 * Renders the contacts part of the work screen: a foldable, searchable and filterable contact
 * list, a contact detail screen, and the sheets and dialogs used to edit, merge and delete a
 * contact. ContactsGroup owns the list state as MutableState holders and passes them to the header
 * and list composables, which read and write them. Its load effect refetches from store.client
 * whenever the fold flag, search text, retry counter, filter or store.contactsRevision changes.
 * The fold flag and the encoded filter are stored in the "work" SharedPreferences so they survive
 * restarts. ContactScreen loads one contact by id, follows a merge to the kept contact, and
 * reloads by bumping a counter that keys its load effect; MergeSheet and confirmMerge run the
 * search, pick, confirm and merge steps.
 */
package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.contracts.CoreMergeResponseData
import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmContactsResponseFacets
import work.starlings.contracts.CrmRelatedRow
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectsResponseFacets
import work.starlings.contracts.Pipeline

// Contacts group of the work screen: its state, its loading effect and its layout.
@Composable
fun ContactsGroup(store: WorkStore, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    // One preferences file holds both the fold flag and the encoded filter; remember keeps the
    // same handle across recompositions.
    val preferences = remember { context.getSharedPreferences("work", Context.MODE_PRIVATE) }
    // Starts folded (true) when nothing is stored, and the load effect returns early while folded,
    // so a fresh install makes no request until the group is opened.
    val folded = remember { mutableStateOf(preferences.getBoolean("fold.browse.contacts", true)) }
    // rememberSaveable keeps the typed search across configuration changes; the other list state
    // is plain remember and is refetched by the effect after recreation.
    val query = rememberSaveable { mutableStateOf("") }
    val rows = remember { mutableStateOf<List<CrmContact>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    // Turns true after the first successful load and never goes back, so later failures and
    // reloads keep the last rows instead of showing placeholders.
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only used as an effect key: the retry notice bumps it to restart the load with otherwise
    // unchanged inputs.
    val retries = remember { mutableStateOf(0) }
    // Restores the filter from its stored encoding; ContactFilter.decoded is passed null when
    // nothing was saved.
    val filter = remember { mutableStateOf(ContactFilter.decoded(preferences.getString("meet.workSidebar.filter.contacts", null))) }
    // Kept across loads, because a response without facets leaves the previous ones in place for
    // the filter menu.
    val facets = remember { mutableStateOf<CrmContactsResponseFacets?>(null) }
    val filterSheet = remember { mutableStateOf(false) }
    // Any key change cancels the running load and starts a new one, so an older query or filter
    // can't overwrite newer results; a change in store.contactsRevision also reloads.
    LaunchedEffect(folded.value, query.value, retries.value, filter.value, store.contactsRevision) {
        // While folded nothing is fetched; unfolding changes a key and starts the fetch.
        if (folded.value) return@LaunchedEffect
        // Debounce typed searches before hitting the server.
        if (query.value.isNotBlank()) delay(250)
        try {
            // ContactFilter.query combines the filter with the search text into the argument of
            // the list route, and the call goes through the store's client.
            val response = store.client.call(WorkExtraRoutes.contactList(filter.value.query(query.value)))
            rows.value = response.contacts
            hasMore.value = response.hasMore
            response.facets?.let { facets.value = it }
            error.value = null
            loaded.value = true
        } catch (caught: Exception) {
            // Cancellation from a key change or from leaving composition is rethrown, so a
            // superseded load never shows an error.
            if (caught is CancellationException) throw caught
            // Rows, loaded and facets keep their values, so the last good list still shows under
            // the notice.
            error.value = caught.workMessage()
        }
    }
    // Header and list receive the same state holders, so a fold or filter change made in one is
    // seen by the other on the next recomposition.
    WorkSection(
        header = { contactsHeader(resources, preferences, colors, folded, loaded, hasMore, rows, filter, facets, filterSheet) },
        list = { contactsList(resources, folded, query, colors, retries, error, loaded, rows, filter, onOpen) },
    )
    // The sheet is only in composition while open, so its remembered selection is rebuilt from the
    // current filter each time it opens.
    if (filterSheet.value) OrganizationFilterSheet(
        store = store,
        filter = filter.value,
        onDismiss = { filterSheet.value = false },
        onChange = { changeContactsFilter(preferences, filter, it) },
    )
}

/**
 * Thin readers and writers over the MutableState holders that ContactsGroup passes down; they hold
 * no state of their own.
 */
private fun isFilterSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterSheetOpen(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun isFolded(state: MutableState<Boolean>): Boolean = state.value

private fun setFolded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun hasMore(state: MutableState<Boolean>): Boolean = state.value

private fun contacts(state: MutableState<List<CrmContact>>): List<CrmContact> = state.value

private fun facets(state: MutableState<CrmContactsResponseFacets?>): CrmContactsResponseFacets? = state.value

private fun searchQuery(state: MutableState<String>): String = state.value

private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun retryCount(state: MutableState<Int>): Int = state.value

private fun setRetryCount(state: MutableState<Int>, value: Int) { state.value = value }

private fun currentFilter(state: MutableState<ContactFilter>): ContactFilter = state.value

private fun setCurrentFilter(state: MutableState<ContactFilter>, value: ContactFilter) { state.value = value }

// Applies a new contacts filter and persists it; a filter without an encoding clears the stored one.
internal fun changeContactsFilter(preferences: SharedPreferences, state: MutableState<ContactFilter>, filter: ContactFilter) {
	// Equal filters return early, which skips the state write (and therefore the reload keyed on
	// it) as well as the preferences write.
	if (filter == currentFilter(state)) return
	setCurrentFilter(state, filter)
	// The androidx edit extension applies the changes asynchronously when the block ends.
	preferences.edit {
		val encoded = filter.encoded()
		// A null encoding removes the key, so on the next launch ContactFilter.decoded is passed
		// null.
		if (encoded == null) {
			remove("meet.workSidebar.filter.contacts")
		} else {
			putString("meet.workSidebar.filter.contacts", encoded) ?: remove("meet.workSidebar.filter.contacts")
		}
	}
}

@Composable
private fun RowScope.contactsHeader(
    resources: Resources,
    preferences: SharedPreferences,
    palette: StarlingsPalette,
    folded: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    contactsState: MutableState<List<CrmContact>>,
    filterState: MutableState<ContactFilter>,
    facetsState: MutableState<CrmContactsResponseFacets?>,
    sheetOpen: MutableState<Boolean>,
) {
    // The folded and open strings label the two fold states; the click handler is remembered per
    // preferences handle so it isn't rebuilt on every recomposition.
    WorkFoldTitle(
        stringResource(R.string.work_contacts),
        isFolded(folded),
        resources.getString(R.string.work_folded),
        resources.getString(R.string.work_open),
        remember(preferences) { { toggleFolded(preferences, folded) } },
    )
    // A weighted spacer pushes the count and the filter button to the end of the header row.
    Spacer(Modifier.weight(1f))
    // The count stays hidden until the first load succeeds, so a group that was never opened shows
    // no number.
    if (isLoaded(loaded)) {
        // ContactLines.count gets the number of loaded rows and whether the server reported more.
        Text(
            ContactLines.count(contacts(contactsState).size, hasMore(hasMoreState)),
            color = palette.secondary,
            style = StarlingsType.caption,
        )
    }
    // Most choices change the filter directly through changeContactsFilter; the organization
    // choice only opens the sheet, which applies its pick later.
    ContactFilterButton(
        currentFilter(filterState),
        facets(facetsState),
        remember(preferences) { { value: ContactFilter -> changeContactsFilter(preferences, filterState, value) } },
        remember { { setFilterSheetOpen(sheetOpen, true) } },
    )
}

// Flips the folded state and remembers it across launches.
private fun toggleFolded(preferences: SharedPreferences, folded: MutableState<Boolean>) {
    // The state is read again after the flip, so the stored value is the new one: folding an open
    // group writes true.
    setFolded(folded, !isFolded(folded))
    // apply writes the change asynchronously.
    preferences.edit().putBoolean("fold.browse.contacts", isFolded(folded)).apply()
}

@Composable
private fun ColumnScope.contactsList(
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
    // A folded group renders nothing under its header: no search field, notice or rows.
    if (!isFolded(folded)) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            // Edits only update the saveable query; the load effect in ContactsGroup reacts to
            // that key after its debounce.
            StarlingsField(
                value = searchQuery(searchState),
                onValueChange = remember(searchState) { { value: String -> setSearchQuery(searchState, value) } },
                placeholder = stringResource(R.string.work_search_contacts),
                height = 28.dp,
            )
            // A decorative icon drawn over the end of the field; its null description keeps it out
            // of accessibility.
            Icon(
                Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 14.dp),
                tint = palette.secondary,
            )
        }
        // The error wins, then placeholders before the first load, then the empty note; at most
        // one of the three is shown.
        val message: String? = errorMessage(errorState)
        if (message != null) {
            // Retry bumps the counter that keys the load effect.
            WorkErrorNotice(
                message,
                resources.getString(R.string.work_retry),
                remember { { setRetryCount(retryState, retryCount(retryState) + 1) } },
            )
        } else if (!isLoaded(loaded)) {
            // Shown only before the first success; later reloads keep the old rows on screen.
            WorkPlaceholderRows()
        } else if (contacts(contactsState).isEmpty()) {
            // Example: a blank search with the default filter says there are no contacts, while
            // the search "zz" or any active filter says nothing matches.
            WorkNote(
                stringResource(
                    if (searchQuery(searchState).isBlank() && currentFilter(filterState).isDefault) {
                        R.string.work_no_contacts
                    } else {
                        R.string.work_nothing_matches
                    }
                )
            )
        }
        // Rows are drawn after whichever notice is shown, so an error notice appears above the
        // last loaded rows.
        contacts(contactsState).forEach { contact ->
            WorkDivider()
            // The context line is computed once per row, and the second text is skipped when it is
            // empty.
            val contextLine: String = ContactLines.context(contact)
            // The whole column acts as one button; its click handler is remembered per contact and
            // callback and passes only the contact id up.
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
                // A contact for which ContactLines.name returns null is shown with the unnamed
                // label.
                Text(
                    ContactLines.name(contact) ?: resources.getString(R.string.work_unnamed),
                    color = palette.primary,
                    maxLines = 1,
                    style = StarlingsType.body,
                )
                if (contextLine.isNotEmpty()) {
                    Text(
                        contextLine,
                        color = palette.secondary,
                        maxLines = 1,
                        style = StarlingsType.footnote,
                    )
                }
            }
        }
    }
}

/**
 * Only the id is forwarded; the onOpen of ContactsGroup receives this string.
 */
private fun contactClicked(onContactClick: (String) -> Unit, contact: CrmContact) {
    onContactClick(contact.id)
}

private fun organizationsOf(state: MutableState<List<Relation>>): List<Relation> = state.value

@Composable
private fun OrganizationFilterSheet(
    store: WorkStore,
    filter: ContactFilter,
    onDismiss: () -> Unit,
    onChange: (ContactFilter) -> Unit,
) {
    val resources = LocalContext.current.resources
    // Seeds the picker with the current organization; when an id is set without a stored name, the
    // id itself serves as the title.
    val selected = remember { mutableStateOf(filter.organizationId?.let { id -> listOf(Relation(id, filter.organizationName ?: id)) } ?: emptyList()) }
    // Commits the first picked organization; an empty selection yields a copy with both
    // organization fields null, which clears that part of the filter.
    val done = remember(filter, onChange, onDismiss) {
        {
            val chosen = organizationsOf(selected).firstOrNull()
            onChange(filter.copy(organizationId = chosen?.id, organizationName = chosen?.title))
            // Closes after onChange, so the new filter is already set when the sheet leaves
            // composition.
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
            // RelationPicker reports its whole selection, but only the first entry is used on
            // commit.
            RelationPicker(
                placeholder = resources.getString(R.string.work_search_organizations),
                emptyText = resources.getString(R.string.work_no_matches),
                selected = organizationsOf(selected),
                onSelected = { relations -> setSheetRelations(selected, relations) },
                search = search,
            )
        }
    }
}

/**
 * Detail screen for one contact id: it loads the contact, follows merges to the kept contact, and
 * hosts the edit, merge and delete flows.
 */
@Composable
fun ContactScreen(store: WorkStore, id: String, onBack: () -> Unit, onOpenSubject: (SubjectRef) -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // The id actually shown after a merge was followed, or null for the opened id; keyed on id, so
    // opening another contact resets it.
    val seen = remember(id) { mutableStateOf<String?>(null) }
    val item = remember(id) { mutableStateOf<CrmContactDetail?>(null) }
    // Holds the last load or delete error message, not a search; null hides the error section.
    val query = remember(id) { mutableStateOf<String?>(null) }
    // Bumped by retry and after a merge, to rerun the load effect even when the other keys are
    // equal.
    val reload = remember { mutableStateOf(0) }
    val editing = remember { mutableStateOf(false) }
    val link = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    // True while a delete request runs; it switches the delete label and is passed to that action
    // row.
    val erasing = remember { mutableStateOf(false) }
    // Reruns when the id, the reload counter or the followed survivor id changes.
    LaunchedEffect(id, reload.value, seen.value) {
        try {
            // Loads the survivor once one has been followed, otherwise the opened id.
            val shownId = seen.value ?: id
            val response = store.client.call(WorkExtraRoutes.contact(shownId))
            // A merged contact answers with its survivor; follow it and
            // replace the old entry in the recents.
            val mergedFrom = response.contact.mergedFrom
                ?.takeIf { response.contact.id != shownId }
            // Trace: opening A, which was merged into B, returns B with mergedFrom set and an id
            // that differs from A. seen becomes B, which reruns this effect, and the answer for B
            // has the same id as shownId, so the chain stops.
            if (mergedFrom != null) {
                seen.value = response.contact.id
                // Passes the signed-in email, or an empty string when it is unknown, together with
                // the merged id.
                HomeRecents.replace(context, store.selfEmail.orEmpty(), mergedFrom)
            }
            item.value = response.contact
            // A successful load clears any earlier error.
            query.value = null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // The previously loaded contact, if any, stays on screen beneath the error.
            query.value = error.workMessage()
        }
    }
    val contact = item.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
    ) {
        // The title falls back from the contact's name to the unnamed label, and to the generic
        // contact label while nothing is loaded.
        WorkTopBar(
            contact?.let { ContactLines.name(it) ?: resources.getString(R.string.work_unnamed) }
                ?: stringResource(R.string.work_contact),
            stringResource(R.string.work_back),
            onBack
        ) {
            // Edit is offered only once a contact has loaded.
            if (contact != null) {
                WorkIconButton(Icons.Outlined.Edit, stringResource(R.string.work_edit), { editing.value = true })
            }
        }
        // Each sheet and dialog also requires a loaded contact, so a flag set earlier has no
        // effect while contact is null.
        if (editing.value && contact != null) {
            ContactEditorSheet(
                store,
                contact,
                { editing.value = false }
            ) { updated ->
                item.value = updated
                // The editor's saved contact replaces the shown one without another fetch, and any
                // old error is cleared.
                editing.value = false
                query.value = null
            }
        }
        if (link.value && contact != null) {
            // Candidate search passes this contact's id along with the typed text to
            // store.mergeCandidates; the merge call sends this id and the picked one.
            MergeSheet(
                resources.getString(R.string.work_merge_contact),
                resources.getString(R.string.work_search_contacts),
                ContactLines.name(contact).orEmpty(),
                resources.getString(R.string.work_merge_contact_message),
                { link.value = false },
                { text -> store.mergeCandidates(text, contact.id) },
                { otherId -> store.mergeContacts(contact.id, otherId) }
            ) { result ->
                link.value = false
                // When the other contact was kept, this contact's recents entry is replaced.
                if (result.kept != contact.id) {
                    HomeRecents.replace(context, store.selfEmail.orEmpty(), contact.id)
                }
                // Setting seen and bumping reload both key the load effect, which then fetches the
                // kept contact whether or not it is this one.
                seen.value = result.kept
                reload.value += 1
            }
        }
        if (confirm.value && contact != null) {
            ContactDeleteDialog(
                ContactLines.name(contact).orEmpty(),
                { confirm.value = false }
            ) {
                // The dialog closes before the request, and erasing switches the delete row to its
                // busy label.
                confirm.value = false
                erasing.value = true
                // Launched in the screen's scope, so leaving the screen cancels the request; the
                // rethrow below keeps that from being shown as an error.
                scope.launch {
                    try {
                        store.deleteContact(contact.id)
                        // Navigates back only after the delete call returns without an exception.
                        onBack()
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        query.value = error.workMessage()
                    } finally {
                        // Runs after success, failure and cancellation alike.
                        erasing.value = false
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The error section comes with a retry action that bumps reload.
            query.value?.let { message ->
                WorkSection {
                    WorkNote(message)
                    WorkActionRow(resources.getString(R.string.work_retry), { reload.value += 1 })
                }
            }
            if (contact == null) {
                // Placeholders appear only while loading without an error; an error with no
                // contact shows just the error section.
                if (query.value == null) WorkSection { WorkPlaceholderRows() }
            } else {
                val contextLine = ContactLines.context(contact)
                val organization = ContactLines.organization(contact)
                // The summary section is left out entirely when there is neither a context line
                // nor an organization.
                if (contextLine.isNotEmpty() || organization != null) {
                    WorkSection {
                        if (contextLine.isNotEmpty()) WorkNote(contextLine)
                        organization?.let { org ->
                            if (contextLine.isNotEmpty()) WorkDivider()
                            // The organization row opens that subject through the same callback as
                            // related projects and leads; its meta text is empty.
                            WorkSidebarRow(Icons.Filled.Business, org.title, "", { onOpenSubject(org) })
                        }
                    }
                }
                // Adds nothing when the contact has no detail rows.
                ContactDetailsSection(contact)
                WorkSection(header = { Text(stringResource(R.string.work_emails)) }) {
                    if (contact.emails.isEmpty()) WorkNote(stringResource(R.string.work_no_addresses))
                    // Dividers go between addresses, never above the first one.
                    contact.emails.forEachIndexed { index, email ->
                        if (index > 0) WorkDivider()
                        // The spoken label for the whole row, built from the address.
                        val description = resources.getString(R.string.work_write_to, email)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(role = Role.Button) {
                                    // The address is URI-encoded into a mailto link; runCatching
                                    // drops any failure to start an activity.
                                    runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(email)))) }
                                }
                                .clearAndSetSemantics {
                                    // clearAndSetSemantics replaces the children's texts,
                                    // including the primary tag, with this single description.
                                    contentDescription = description
                                    role = Role.Button
                                }
                                .padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(email, Modifier.weight(1f), color = colors.primary, style = StarlingsType.body)
                            // The first address is the primary one when there are several.
                            if (index == 0 && contact.emails.size > 1) {
                                Text(stringResource(R.string.work_primary), color = colors.secondary, style = StarlingsType.body)
                            }
                        }
                    }
                }
                // Headed by the store's plural name for projects; the empty text embeds the
                // singular name through SubjectKindNames.mid.
                RelatedSection(
                    store.kindNames.project.plural,
                    contact.projects,
                    CrmSubjectKind.PROJECT,
                    resources.getString(R.string.work_on_no_project, SubjectKindNames.mid(store.kindNames.project.singular)),
                    store.pipelines,
                    onOpenSubject
                )
                // The same section for leads; rows keep their kind, so a tap opens the right
                // subject type.
                RelatedSection(
                    store.kindNames.lead.plural,
                    contact.leads,
                    CrmSubjectKind.LEAD,
                    resources.getString(R.string.work_on_no_lead, SubjectKindNames.mid(store.kindNames.lead.singular)),
                    store.pipelines,
                    onOpenSubject
                )
                // Interactions are listed under the calls heading.
                WorkSection(header = { WorkHeaderTitle(stringResource(R.string.work_calls)) }) { contactInteractions(contact, colors, resources) }
                WorkSection(header = { Text(stringResource(R.string.work_last_activity)) }) {
                    // lastDeedAt is shown as given, or the none label when it is null.
                    Text(
                        contact.lastDeedAt ?: resources.getString(R.string.work_none),
                        color = colors.secondary,
                        style = StarlingsType.body
                    )
                }
                WorkSection {
                    WorkActionRow(stringResource(R.string.work_merge_ellipsis), { link.value = true })
                    WorkDivider()
                    // While a delete runs, the label reads deleting and the third argument turns
                    // false; the fourth is always true here.
                    WorkActionRow(
                        stringResource(if (erasing.value) R.string.work_deleting else R.string.work_delete),
                        { confirm.value = true },
                        !erasing.value,
                        true
                    )
                }
            }
        }
    }
}

/**
 * Plain accessors over detail-screen state holders; each reads or writes value and does nothing
 * else.
 */
private fun textOf(value: MutableState<CrmContactDetail?>): CrmContactDetail? = value.value

private fun textOf(value: MutableState<String>): String = value.value

private fun userAddressOf(value: MutableState<Int>): Int = value.value

private fun setIntOf(value: MutableState<Int>, to: Int) { value.value = to }

private fun isEditOpen(value: MutableState<Boolean>): Boolean = value.value

private fun setEditOpen(value: MutableState<Boolean>, to: Boolean) { value.value = to }

private fun isMergeOpen(value: MutableState<Boolean>): Boolean = value.value

private fun setMergeOpen(value: MutableState<Boolean>, to: Boolean) { value.value = to }

private fun isDeleteOpen(value: MutableState<Boolean>): Boolean = value.value

private fun setDeleteOpen(value: MutableState<Boolean>, to: Boolean) { value.value = to }

private fun isDeleting(value: MutableState<Boolean>): Boolean = value.value

private fun setDeleting(value: MutableState<Boolean>, to: Boolean) { value.value = to }

/** The id of the contact shown in place of the one opened, once a merge kept another. */
private fun survivorIdOf(value: MutableState<String>): String = value.value

/** Applies a finished merge: repoints recents at the kept contact and reloads. */
private fun onMergeAnswered(
    store: WorkStore,
    detail: CrmContactDetail,
    mergeOpen: MutableState<Boolean>,
    present: Context,
    survivorId: MutableState<String>,
    loadTick: MutableState<Int>,
    answer: CoreMergeResponseData,
) {
    // Closes the merge sheet before the result is applied.
    mergeOpen.value = false
    val contact = answer.kept
    val email = store.selfEmail.orEmpty()
    // Every id that ContactMerge.mergedAway reports has its recents entry replaced, under the
    // signed-in email or an empty string.
    for (id in ContactMerge.mergedAway(answer)) {
        HomeRecents.replace(present, email, id)
    }
    // The survivor is derived from the shown id and the kept id; null leaves the followed id
    // unchanged.
    val survivor = ContactMerge.survivor(detail.id, contact)
    if (survivor != null) {
        survivorId.value = survivor
    }
    // The tick always changes, so the load effect reruns even when the survivor id stays the same.
    loadTick.value += 1
}

/**
 * A failure notice that says what went wrong ([message]) and offers Retry, re-firing the load.
 */
@Composable
private fun ColumnScope.contactRetryNotice(
    message: String,
    strings: Resources,
    loadTick: MutableState<Int>,
) {
    // Retry only bumps the tick; the effect keyed on it does the reload.
    WorkErrorNotice(
        message = message,
        retryLabel = strings.getString(R.string.work_retry),
        onRetry = { loadTick.value += 1 },
    )
}

/**
 * Opens the mail app addressed to [email]; any failure to start it is ignored.
 */
private fun openMail(context: Context, email: String) {
    // The address is appended to mailto: as is; runCatching drops failures such as no app handling
    // the intent.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
    }
}

@Composable
private fun ColumnScope.contactInteractions(
    detail: CrmContactDetail,
    palette: StarlingsPalette,
    strings: Resources,
) {
    // After the empty note the loop still runs and simply draws nothing.
    if (detail.interactions.isEmpty()) {
        WorkNote(text = stringResource(R.string.work_no_calls))
    }
    detail.interactions.forEachIndexed { index, note ->
        if (index > 0) WorkDivider()
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Shows the trimmed title, or the untitled label when trimming leaves nothing: a title
            // of "  " shows untitled.
            Text(
                text = note.title.trim().ifEmpty { strings.getString(R.string.work_untitled) },
                color = palette.primary,
                style = StarlingsType.body,
            )
            // Uses occurredAt, falling back to createdAt; when TaskDates.parse returns null, no
            // date line is drawn.
            TaskDates.parse(note.occurredAt ?: note.createdAt)?.let {
                Text(
                    text = WorkFormat.dateTime(it),
                    color = palette.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
    }
}

@Composable
private fun ContactDeleteDialog(
    name: String,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    val palette = Starlings.colors
    // Dismissing outside the dialog and the cancel button both call onDismiss; only the delete
    // button calls onDelete, which the caller uses to start the request.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.work_delete_title, name),
                color = palette.primary,
                style = StarlingsType.headline,
            )
        },
        text = {
            val names = LocalKindNames.current
            Text(
                text =
                    stringResource(
                        R.string.work_contact_delete_message,
                        SubjectKindNames.mid(names.lead.plural),
                        SubjectKindNames.mid(names.project.plural),
                    ),
                color = palette.secondary,
                style = StarlingsType.body,
            )
        },
        confirmButton = { ContactDeleteDialogDeleteButton(onDelete, palette) },
        dismissButton = { ContactDeleteDialogCancelButton(onDismiss, palette) },
        containerColor = palette.elevated,
    )
}

@Composable
private fun ContactDeleteDialogDeleteButton(
    onClick: () -> Unit,
    palette: StarlingsPalette,
) {
    // The danger color marks the destructive choice.
    TextButton(onClick = onClick) {
        Text(text = stringResource(R.string.work_delete), color = palette.danger)
    }
}

@Composable
private fun ContactDeleteDialogCancelButton(
    onClick: () -> Unit,
    palette: StarlingsPalette,
) {
    TextButton(onClick = onClick) {
        Text(text = stringResource(R.string.work_cancel), color = palette.primary)
    }
}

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
    // Holds at most one picked candidate, because selection always replaces the whole list;
    // selectedRelation is its first entry.
    val relationsState = remember { mutableStateOf(emptyList<Relation>()) }
    // Flag for the confirmation dialog; the sheet's commit button only sets it.
    val dialogShown = remember { mutableStateOf(false) }
    val mergingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Recomputed on every composition, so the dialog and the commit state follow the latest pick.
    val selectedRelation = relationsState.value.firstOrNull()

    // Commit is enabled only with a picked candidate and no merge running, and its label switches
    // to merging while one runs.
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
            // The section's ColumnScope is passed in so the search field and the picked row lay
            // out in this column.
            mergeSearchSection(searchPlaceholder, resources, search, relationsState, this)
        }
        // Shows the last merge failure until the next attempt clears it.
        errorState.value?.let { error ->
            WorkSection {
                WorkErrorNotice(error)
            }
        }
    }

    // The merge is only started after the user confirms it in this dialog.
    if (dialogShown.value && selectedRelation != null) {
        // Dismissing only hides the dialog; the pick stays for another try.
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
    // Any edit of the search text clears the pick; the same lambda serves as the clear button of
    // RowDetail.
    val suggestionNotice = remember { { relationsState.value = emptyList() } }
    // Picking replaces the selection with a single-item list, so only one candidate is chosen at a
    // time.
    val selectRelation = remember { { relation: Relation -> relationsState.value = listOf(relation) } }
    with(columnScope) {
        // Starts with empty text each time the sheet enters composition.
        WorkSearchField(
            query = "",
            onQueryChange = suggestionNotice,
            placeholder = placeholder,
            loadSuggestions = search,
            onSuggestionSelected = selectRelation,
            mapSuggestions = ::mapRelationSuggestions,
            modifier = Modifier,
        )
        // Shows the picked title, or the select placeholder when nothing is picked.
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
        // Shows the picked candidate followed by the current contact's name: picking "Duplicate"
        // on "Current" shows "Duplicate -> Current".
        Text(
            "${relation.title} -> $name",
            color = palette.primary,
            style = StarlingsType.headline,
        )
    }
}

/** A search field that lists what [loadSuggestions] finds for the typed text; a tap picks one. */
@Composable
private fun WorkSearchField(
    query: String,
    onQueryChange: () -> Unit,
    placeholder: String,
    loadSuggestions: suspend (String) -> List<Pair<String, String>>,
    onSuggestionSelected: (Relation) -> Unit,
    mapSuggestions: (List<Pair<String, String>>) -> List<Relation>,
    modifier: Modifier,
) {
    val colors = Starlings.colors
    // The initial text comes from query only on first composition; remember ignores later changes
    // of query.
    val text = remember { mutableStateOf(query) }
    val hits = remember { mutableStateOf(emptyList<Relation>()) }
    // Each edit cancels the pending lookup, so only text that stays unchanged for the 250 ms delay
    // reaches loadSuggestions.
    LaunchedEffect(text.value) {
        val trimmed = text.value.trim()
        // Empty or whitespace-only text clears the list at once, without a request.
        if (trimmed.isEmpty()) {
            hits.value = emptyList()
            return@LaunchedEffect
        }
        delay(250)
        hits.value = try {
            // The search gets the trimmed text: "  acme " is sent as "acme".
            mapSuggestions(loadSuggestions(trimmed))
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // A failed lookup shows no suggestions rather than an error.
            emptyList()
        }
    }
    Column(modifier) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Every keystroke also calls onQueryChange, which in the merge sheet clears the pick.
            StarlingsField(text.value, { text.value = it; onQueryChange() }, placeholder)
        }
        // Suggestions stay listed after a pick; each row is a button that reports its relation.
        hits.value.forEach { relation ->
            WorkDivider()
            Text(
                relation.title,
                Modifier.fillMaxWidth().clickable(role = Role.Button) { onSuggestionSelected(relation) }.padding(horizontal = 16.dp, vertical = 11.dp),
                colors.primary,
                style = StarlingsType.body,
            )
        }
    }
}

/** The picked [value] (or the [placeholder]) with a button that clears it. */
@Composable
private fun RowDetail(value: String, placeholder: String, onDismiss: () -> Unit) {
    val colors = Starlings.colors
    WorkDivider()
    // The smaller end padding places the close button near the edge.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The placeholder uses the secondary color and a picked value the primary one.
        Text(value.ifEmpty { placeholder }, Modifier.weight(1f), if (value.isEmpty()) colors.secondary else colors.primary, style = StarlingsType.body)
        if (value.isNotEmpty()) {
            // The clear button's spoken label names the value it removes.
            WorkIconButton(Icons.Filled.Close, LocalContext.current.resources.getString(R.string.work_remove_named, value), onDismiss)
        }
    }
}

/**
 * Each pair is read as id first, title second.
 */
private fun mapRelationSuggestions(rows: List<Pair<String, String>>): List<Relation> = rows.map { (id, title) -> Relation(id, title) }

private fun confirmMerge(
    scope: CoroutineScope,
    dialogShown: MutableState<Boolean>,
    mergingState: MutableState<Boolean>,
    onMerged: (CoreMergeResponseData) -> Unit,
    merge: suspend (String) -> CoreMergeResponseData,
    relation: Relation,
    errorState: MutableState<String?>,
) {
    // A second confirm while a merge is running is ignored.
    if (mergingState.value) return
    // The dialog hides and the busy flag is set before the launch, so the sheet's commit button
    // disables at once.
    dialogShown.value = false
    mergingState.value = true
    errorState.value = null
    scope.launch {
        // runCatching routes anything thrown by merge into the failure branch.
        runCatching {
            merge(relation.id)
        }.onSuccess { response ->
            mergingState.value = false
            // merging is reset before onMerged, which may close the sheet.
            onMerged(response)
        }.onFailure { error ->
            mergingState.value = false
            // Shows the error's message; a null message leaves errorState null, so no notice
            // appears.
            errorState.value = error.message
        }
    }
}

@Composable
private fun ContactDetailsSection(detail: CrmContactDetail) {
    val resources = LocalContext.current.resources
    // The birthday parts are converted to Int and ContactFieldText produces the text, or null to
    // leave the row out.
    val birthday =
        ContactFieldText.birthday(
            detail.birthdayMonth?.toInt(),
            detail.birthdayDay?.toInt(),
            detail.birthdayYear?.toInt(),
        )
    val language = ContactFilter.trimmed(detail.preferredLanguage)
    val signals = ContactFilter.trimmed(detail.signalsOutreachStatus)
    // Keeps only characteristics flagged true, sorted by key; an empty result becomes null, so no
    // row is made. Example: {b=true, a=true, c=false} gives a then b, whose texts are joined with
    // ", ".
    val characteristics =
        detail.characteristics
            .orEmpty()
            .filterValues { it }
            .keys
            .sorted()
            .map { ContactFieldText.characteristic(it) }
            .ifEmpty { null }
    // The rows keep a fixed order (birthday, language, outreach status, characteristics), and
    // missing ones are dropped.
    val rows =
        listOf(
            birthday?.let { resources.getString(R.string.work_birthday) to it },
            language?.let { resources.getString(R.string.work_language) to ContactFilter.languageName(it) },
            signals?.let { resources.getString(R.string.work_signals_status) to outreachTitle(resources, it) },
            characteristics?.let {
                resources.getString(R.string.work_characteristics) to it.joinToString(", ")
            },
        ).filterNotNull()
    // No section at all, not even a header, when every row is missing.
    if (rows.isEmpty()) return

    WorkSection(
        title = { WorkHeaderTitle(resources.getString(R.string.work_details)) },
    ) {
        // Dividers go only between rows.
        rows.forEachIndexed { index, (label, value) ->
            if (index > 0) {
                WorkDivider()
            }
            WorkLabeledRow(label = label, value = value)
        }
    }
}

@Composable
private fun RelatedSection(
    title: String,
    rows: List<CrmRelatedRow>,
    kind: CrmSubjectKind,
    empty: String,
    pipelines: List<Pipeline>,
    onOpen: (SubjectRef) -> Unit,
) {
    val resources = LocalContext.current.resources
    WorkSection(
        title = { WorkHeaderTitle(title) },
    ) {
        // After the empty note the loop draws nothing.
        if (rows.isEmpty()) {
            WorkNote(empty)
        }
        rows.forEachIndexed { index, item ->
            if (index > 0) {
                WorkDivider()
            }
            // A missing or blank title falls back to the "untitled" label.
            val rowTitle = item.title?.takeIf { it.isNotEmpty() } ?: resources.getString(R.string.work_untitled)
            // Projects get a folder icon and every other kind a flag; chrome is set only for
            // leads, and the meta text comes from SubjectPipelines.label using the kind, the
            // pipelines and the row status.
            WorkSidebarRow(
                icon =
                    if (kind == CrmSubjectKind.PROJECT) {
                        Icons.Filled.Folder
                    } else {
                        Icons.Filled.Flag
                    },
                title = rowTitle,
                meta = SubjectPipelines.label(pipelines, kind, null, item.status),
                onClick = { onOpen(SubjectRef(kind, item.id, rowTitle, null)) },
                hasBottomDivider = false,
                chrome = kind == CrmSubjectKind.LEAD,
            )
        }
    }
}

// Small sort icon that opens a choice menu of contact filter groups (organization, country, partner,
// existing client, outreach status, language) and their values.
@Composable
private fun ContactFilterButton(
    filter: ContactFilter,
    facets: CrmContactsResponseFacets?,
    onChange: (ContactFilter) -> Unit,
    onPickOrganization: () -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    var menu by remember { mutableStateOf<String?>(null) } // "root" / "country" / "outreach" / "language"
    // Strings are read once per composition and captured by the semantics and menu lambdas.
    val filterContacts = resources.getString(R.string.work_filter_contacts)
    val any = resources.getString(R.string.work_any)
    Box {
        // The 36 dp box is the touch target, and clearAndSetSemantics gives it a single spoken
        // label.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clickable(role = Role.Button) { menu = "root" }
                .clearAndSetSemantics {
                    contentDescription = filterContacts
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // The accent tint marks a non-default filter.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Sort,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (filter.isDefault) colors.secondary else colors.accent,
            )
        }
        // Countries are sorted by their lowercased display name rather than by the stored value,
        // so the menu reads alphabetically.
        val countries = (facets?.countries ?: emptyList()).sortedBy { value ->
            ContactFilter.countryName(value).lowercase()
        }
        val languages = facets?.languages ?: emptyList()
        // The choices are rebuilt on every composition from the current menu level; null or an
        // unknown level gives an empty list.
        val choices = when (menu) {
            "root" -> buildList {
                // The organization name counts only when an id is set, so a name without an id
                // shows the plain label.
                val selectedOrganization = filter.organizationName.takeIf {
                    filter.organizationId != null
                }
                add(
                    MenuChoice(
                        selectedOrganization
                            ?.let { resources.getString(R.string.work_organization_named, it) }
                            ?: resources.getString(R.string.work_field_organization),
                        selectedOrganization != null,
                        run = { onPickOrganization() },
                    ),
                )
                // The country and language groups appear only when the last facets offer values.
                if (countries.isNotEmpty()) add(
                    MenuChoice(
                        resources.getString(R.string.work_country),
                        filter.country != null,
                        run = { menu = "country" },
                    ),
                )
                // Partner and existing client toggle in place, without a submenu.
                add(
                    MenuChoice(
                        resources.getString(R.string.work_partner),
                        filter.partner,
                        startsGroup = true,
                    ) { onChange(filter.copy(partner = !filter.partner)) },
                )
                add(
                    MenuChoice(
                        resources.getString(R.string.work_existing_client),
                        filter.existingClient,
                        run = { onChange(filter.copy(existingClient = !filter.existingClient)) },
                    ),
                )
                // The outreach submenu is always offered; its values come from the fixed
                // ContactFilter.outreach list, not from facets.
                add(
                    MenuChoice(
                        resources.getString(R.string.work_signals_status),
                        filter.signalsOutreachStatus != null,
                        startsGroup = true,
                    ) { menu = "outreach" },
                )
                if (languages.isNotEmpty()) add(
                    MenuChoice(
                        resources.getString(R.string.work_language),
                        filter.preferredLanguage != null,
                        run = { menu = "language" },
                    ),
                )
                // Reset appears only for a non-default filter and replaces it with a fresh
                // ContactFilter.
                if (!filter.isDefault) add(
                    MenuChoice(resources.getString(R.string.work_reset), startsGroup = true) {
                        onChange(ContactFilter())
                    },
                )
            }
            "country" -> buildList {
                // Any is checked when no country is set, and choosing it clears the country.
                add(
                    MenuChoice(any, filter.country == null, run = {
                        onChange(filter.copy(country = null))
                    }),
                )
                // Only the first value gets startsGroup = true, marking where the values start after
                // the "Any" row.
                countries.forEachIndexed { index, value ->
                    add(
                        MenuChoice(
                            ContactFilter.countryName(value),
                            filter.country == value,
                            startsGroup = index == 0,
                        ) { onChange(filter.copy(country = value)) },
                    )
                }
            }
            "language" -> buildList {
                // Languages keep their facet order and are shown through
                // ContactFilter.languageName.
                add(
                    MenuChoice(any, filter.preferredLanguage == null, run = {
                        onChange(filter.copy(preferredLanguage = null))
                    }),
                )
                languages.forEachIndexed { index, value ->
                    add(
                        MenuChoice(
                            ContactFilter.languageName(value),
                            filter.preferredLanguage == value,
                            startsGroup = index == 0,
                        ) { onChange(filter.copy(preferredLanguage = value)) },
                    )
                }
            }
            "outreach" -> buildList {
                // Outreach values are titled through outreachTitle, so unknown statuses show as
                // they are stored.
                add(
                    MenuChoice(any, filter.signalsOutreachStatus == null, run = {
                        onChange(filter.copy(signalsOutreachStatus = null))
                    }),
                )
                ContactFilter.outreach.forEachIndexed { index, value ->
                    add(
                        MenuChoice(
                            outreachTitle(resources, value),
                            filter.signalsOutreachStatus == value,
                            startsGroup = index == 0,
                        ) { onChange(filter.copy(signalsOutreachStatus = value)) },
                    )
                }
            }
            else -> emptyList()
        }
        // Dismissing sets menu to null, which closes the menu and empties the choices.
        ChoiceMenu(open = menu != null, onDismiss = { menu = null }, choices = choices)
    }
}

// Helpers used by the contact filter button to read its text state and update the filter.

private fun stateText(state: MutableState<String>): String = state.value

/**
 * Flips partner on a copy; the filter that was passed in is unchanged.
 */
private fun togglePartner(onChange: (ContactFilter) -> Unit, f: ContactFilter) =
    onChange(f.copy(partner = !f.partner))

private fun toggleExistingClient(onChange: (ContactFilter) -> Unit, f: ContactFilter) =
    onChange(f.copy(existingClient = !f.existingClient))

// Unknown statuses are shown as they are.
fun outreachTitle(r: Resources, status: String): String = when (status) {
    "to_notify" -> r.getString(R.string.work_outreach_to_notify)
    "notified" -> r.getString(R.string.work_outreach_notified)
    "replied" -> r.getString(R.string.work_outreach_replied)
    "interested" -> r.getString(R.string.work_outreach_interested)
    "not_interested" -> r.getString(R.string.work_outreach_not_interested)
    else -> status
}

/** Icon button with a multi-level menu for the organization filter. */
@Composable
internal fun OrganizationFilterButton(
    filter: OrganizationFilter,
    facets: CrmSubjectsResponseFacets?,
    onChange: (OrganizationFilter) -> Unit,
) {
    val resources = LocalContext.current.resources
    val bloomColors = Starlings.colors
    // Null means closed; "root", "industry" and "country" pick which list is shown.
    var menuKind by remember { mutableStateOf<String?>(null) }
    val filterLabel = resources.getString(R.string.work_filter_organizations)
    val any = resources.getString(R.string.work_any)

    Box {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clickable(role = Role.Button) { menuKind = "root" }
                .clearAndSetSemantics {
                    contentDescription = filterLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Sort,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                // A default filter uses a quiet tone; an active filter switches to the accent color.
                tint = if (filter.isDefault) bloomColors.secondary else bloomColors.accent,
            )
        }
        // Industries and countries are shown in facet order and as stored, without a display-name
        // mapping.
        val industries = facets?.industries ?: emptyList()
        val countries = facets?.countries ?: emptyList()
        val items = when (menuKind) {
            "root" -> buildList {
                add(MenuChoice(resources.getString(R.string.work_partner), filter.partner, run = { onChange(filter.copy(partner = !filter.partner)) }))
                add(MenuChoice(resources.getString(R.string.work_agency), filter.agency, run = { onChange(filter.copy(agency = !filter.agency)) }))
                add(MenuChoice(resources.getString(R.string.work_existing_client), filter.existingClient, run = { onChange(filter.copy(existingClient = !filter.existingClient)) }))
                if (industries.isNotEmpty()) add(MenuChoice(resources.getString(R.string.work_industry), filter.industry != null, startsGroup = true, run = { menuKind = "industry" }))
                // Country starts a group only when no industry entry precedes it: with industries
                // it joins that group, without them it opens one.
                if (countries.isNotEmpty()) add(MenuChoice(resources.getString(R.string.work_country), filter.country != null, startsGroup = industries.isEmpty(), run = { menuKind = "country" }))
                // Reset appears only for a non-default filter and replaces it with a fresh
                // OrganizationFilter.
                if (!filter.isDefault) add(MenuChoice(resources.getString(R.string.work_reset), startsGroup = true, run = { onChange(OrganizationFilter()) }))
            }
            "industry" -> listOf(MenuChoice(any, filter.industry == null, run = { onChange(filter.copy(industry = null)) })) +
                industries.mapIndexed { i, value -> MenuChoice(value, filter.industry == value, startsGroup = i == 0, run = { onChange(filter.copy(industry = value)) }) }
            "country" -> listOf(MenuChoice(any, filter.country == null, run = { onChange(filter.copy(country = null)) })) +
                countries.mapIndexed { i, value -> MenuChoice(value, filter.country == value, startsGroup = i == 0, run = { onChange(filter.copy(country = value)) }) }
            else -> emptyList()
        }
        // Positional arguments: the open flag, the dismiss handler and the items, as in
        // ContactFilterButton.
        ChoiceMenu(menuKind != null, { menuKind = null }, items)
    }
}

// Small state setters, filter copy helpers and redraw helpers for the contacts screens.
// The composables they serve are declared in the other parts of this file.

private fun organizationFilterButtonValue(state: MutableState<String>): String {
    val value = state

    return value.value
}

/**
 * The same toggle as the partner menu entry, applied to a copy.
 */
private fun togglePartnerFilter(
    onChange: (OrganizationFilter) -> Unit,
    filter: OrganizationFilter,
) {
    onChange(
        filter.copy(
            partner = !filter.partner,
        ),
    )
}

private fun toggleAgencyFilter(
    onChange: (OrganizationFilter) -> Unit,
    filter: OrganizationFilter,
) {
    onChange(
        filter.copy(
            agency = !filter.agency,
        ),
    )
}

private fun toggleExistingClientFilter(
    onChange: (OrganizationFilter) -> Unit,
    filter: OrganizationFilter,
) {
    onChange(
        filter.copy(
            existingClient = !filter.existingClient,
        ),
    )
}

private fun setGroupName(
    state: MutableState<String>,
    value: String,
) {
    val placeholder = state

    placeholder.value = value
}

private fun setGroupContacts(
    state: MutableState<List<CrmContact>>,
    contacts: List<CrmContact>,
) {
    val placeholder = state

    placeholder.value = contacts
}

private fun setGroupSelection(
    state: MutableState<String>,
    value: String,
) {
    val placeholder = state

    placeholder.value = value
}

private fun setGroupFilter(
    state: MutableState<ContactFilter>,
    filter: ContactFilter,
) {
    val placeholder = state

    placeholder.value = filter
}

private fun setGroupFacets(
    state: MutableState<CrmContactsResponseFacets>,
    facets: CrmContactsResponseFacets,
) {
    val placeholder = state

    placeholder.value = facets
}

/**
 * Replaces the sheet's picked organizations with what the picker reports.
 */
private fun setSheetRelations(
    state: MutableState<List<Relation>>,
    relations: List<Relation>,
) {
    state.value = relations
}

private fun setScreenDetail(
    state: MutableState<CrmContactDetail?>,
    detail: CrmContactDetail?,
) {
    val placeholder = state

    placeholder.value = detail
}

internal fun setScreenName(
    state: MutableState<String>,
    value: String,
) {
    val target = state

    target.value = value
}

private fun setScreenText(
    state: MutableState<String>,
    value: String,
) {
    val target = state

    target.value = value
}

private fun setMergeRelations(
    state: MutableState<List<Relation>>,
    relations: List<Relation>,
) {
    val placeholder = state

    placeholder.value = relations
}

internal fun setMergeText(
    state: MutableState<String>,
    value: String,
) {
    val target = state

    target.value = value
}

private fun setFilterButtonText(
    state: MutableState<String>,
    value: String,
) {
    val placeholder = state

    placeholder.value = value
}

private fun setOrganizationButtonText(
    state: MutableState<String>,
    value: String,
) {
    val placeholder = state

    placeholder.value = value
}

@Composable
private fun redrawContactDeleteDialog(
    name: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // onConfirm is forwarded as onDelete.
    ContactDeleteDialog(
        name = name,
        onDismiss = onDismiss,
        onDelete = onConfirm,
    )
}

@Composable
private fun redrawContactDetailsSection(detail: CrmContactDetail) {
    ContactDetailsSection(
        detail = detail,
    )
}

@Composable
private fun redrawContactDetailsSectionAlt(detail: CrmContactDetail) {
    ContactDetailsSection(
        detail = detail,
    )
}

@Composable
private fun redrawContactFilterButton(
    filter: ContactFilter,
    facets: CrmContactsResponseFacets?,
    onFilterChange: (ContactFilter) -> Unit,
    onClear: () -> Unit,
) {
    // onClear is forwarded as the organization pick action, which in ContactsGroup opens the
    // sheet.
    ContactFilterButton(
        filter = filter,
        facets = facets,
        onChange = onFilterChange,
        onPickOrganization = onClear,
    )
}

@Composable
private fun redrawContactScreen(
    store: WorkStore,
    contactId: String,
    onBack: () -> Unit,
    onOpen: (SubjectRef) -> Unit,
) {
    // Forwards contactId as id and onOpen as onOpenSubject.
    ContactScreen(
        store = store,
        id = contactId,
        onBack = onBack,
        onOpenSubject = onOpen,
    )
}

@Composable
private fun redrawContactsGroup(
    store: WorkStore,
    onOpen: (String) -> Unit,
) {
    // Forwards both arguments unchanged.
    ContactsGroup(
        store = store,
        onOpen = onOpen,
    )
}

@Composable
private fun redrawOrganizationFilterButton(
    filter: OrganizationFilter,
    facets: CrmSubjectsResponseFacets?,
    onFilterChange: (OrganizationFilter) -> Unit,
) {
    OrganizationFilterButton(
        filter = filter,
        facets = facets,
        onChange = onFilterChange,
    )
}

@Composable
private fun redrawOrganizationFilterSheet(
    store: WorkStore,
    filter: ContactFilter,
    onDismiss: () -> Unit,
    onApply: (ContactFilter) -> Unit,
) {
    // onApply becomes the sheet's onChange, called once on commit.
    OrganizationFilterSheet(
        store = store,
        filter = filter,
        onDismiss = onDismiss,
        onChange = onApply,
    )
}
