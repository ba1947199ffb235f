package work.starlings.android.workspace.work

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmContactsResponseFacets
import work.starlings.contracts.CrmRelatedRow
import work.starlings.contracts.CrmSubjectsResponseFacets

// Small state setters, filter copy helpers and redraw helpers for the contacts screens.
// The composables they serve are declared in the other parts of this file.

private fun organizationFilterButtonValue(state: MutableState<String>): String {
    val value = state

    // Reading value here registers a read of state, so a composable that calls this recomposes
    // whenever the state is written.
    return value.value
}

private fun togglePartnerFilter(
    onChange: (OrganizationFilter) -> Unit,
    filter: OrganizationFilter,
) {
    // Only partner is inverted in the value passed to onChange, for example true becomes false;
    // every other field comes from filter as given. Two calls built from the same filter snapshot
    // each start from that snapshot, so the second call drops the first change.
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

private fun clearCountryFilter(
    onChange: (OrganizationFilter) -> Unit,
    filter: OrganizationFilter,
) {
    // This sets countryCode to null and leaves the flags and roleId as they are in filter.
    onChange(
        filter.copy(
            countryCode = null,
        ),
    )
}

private fun applyTextFilter(
    onChange: (OrganizationFilter) -> Unit,
    filter: OrganizationFilter,
    text: String,
) {
    // The text is stored in countryCode unchanged. No trimming or empty check is done, so an empty
    // string is kept as a string and differs from the null set by clearCountryFilter.
    onChange(
        filter.copy(
            countryCode = text,
        ),
    )
}

private fun clearTextFilters(
    onChange: (OrganizationFilter) -> Unit,
    filter: OrganizationFilter,
) {
    // Only roleId is reset to null here; countryCode and the flags keep their values from filter.
    onChange(
        filter.copy(
            roleId = null,
        ),
    )
}

private fun applyOtherTextFilter(
    onChange: (OrganizationFilter) -> Unit,
    filter: OrganizationFilter,
    text: String,
) {
    // The text goes into roleId as given, with no check. applyTextFilter writes countryCode
    // instead, so the two filters are set independently.
    onChange(
        filter.copy(
            roleId = text,
        ),
    )
}

private fun setGroupName(
    state: MutableState<String>,
    value: String,
) {
    val placeholder = state

    // Assigning value notifies every reader of state, so the group screen redraws with the new
    // name.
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

private fun setSheetRelations(
    state: MutableState<List<Relation>>,
    relations: List<Relation>,
) {
    val placeholder = state

    placeholder.value = relations
}

private fun setScreenDetail(
    state: MutableState<CrmContactDetail?>,
    detail: CrmContactDetail?,
) {
    val placeholder = state

    // A null detail is stored as given, so readers must handle the no-detail case.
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
    ContactDeleteDialog(
        name = name,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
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
    ContactFilterButton(
        filter = filter,
        facets = facets,
        onFilterChange = onFilterChange,
        onClear = onClear,
    )
}

@Composable
private fun redrawContactScreen(
    store: WorkStore,
    contactId: String,
    onBack: () -> Unit,
    onOpen: (SubjectRef) -> Unit,
) {
    ContactScreen(
        store = store,
        contactId = contactId,
        onBack = onBack,
        onOpen = onOpen,
    )
}

@Composable
private fun redrawContactsGroup(
    store: WorkStore,
    onOpen: (String) -> Unit,
) {
    ContactsGroup(
        store = store,
        onOpen = onOpen,
    )
}

@Composable
private fun redrawMergeSheet(
    firstText: String,
    secondText: String,
    thirdText: String,
    fourthText: String,
    onDismiss: () -> Unit,
    onFirst: (String, String) -> Unit,
    onSecond: (String, String) -> Unit,
    onThird: (String) -> Unit,
) {
    // The arguments are passed by position, so their order must match MergeSheet's parameter
    // order. Swapping two strings or two callbacks of the same type still compiles but changes
    // which text or action each slot gets.
    MergeSheet(
        firstText,
        secondText,
        thirdText,
        fourthText,
        onDismiss,
        onFirst,
        onSecond,
        onThird,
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
        onFilterChange = onFilterChange,
    )
}

@Composable
private fun redrawOrganizationFilterSheet(
    store: WorkStore,
    filter: ContactFilter,
    onDismiss: () -> Unit,
    onApply: (ContactFilter) -> Unit,
) {
    OrganizationFilterSheet(
        store = store,
        filter = filter,
        onDismiss = onDismiss,
        onApply = onApply,
    )
}

@Composable
private fun redrawRelatedSection(
    title: String,
    rows: List<CrmRelatedRow>,
    label: String,
    emptyText: String,
    pipelines: List<Pipeline>,
    onOpen: (SubjectRef) -> Unit,
) {
    RelatedSection(
        title = title,
        rows = rows,
        label = label,
        emptyText = emptyText,
        pipelines = pipelines,
        onOpen = onOpen,
    )
}
