package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkTopBar
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/**
 * One screen holds every subject group in one scrolling column,
 * followed by the fixed destinations.
 */
@Composable
fun BrowseScreen(
    store: WorkStore,
    searching: Boolean,
    onBack: () -> Unit,
    onOpenContact: (String) -> Unit = {},
    /** Opens the core records list; its row shows only when given. */
    onOtherRecords: (() -> Unit)? = null,
    /** The host's keep doors, passed on to the subject menus. */
    keep: KeepDoors? = null,
    /** The search text; the groups reload for every query. */
    query: String = "",
    /** Opens a native subject at a pane. */
    onOpenSubjectAt: (SubjectRef, SubjectPane?, String?) -> Unit = { _, _, _ -> },
    /** Opens a core subject. */
    onOpenSubject: (CrmSubjectWire) -> Unit,
) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("work", android.content.Context.MODE_PRIVATE) }
    val sheets = remember { SubjectSheets() }
    // Remembered on the handler, so the lambda keeps its identity across recompositions until the
    // handler changes.
    val openSubject = remember(onOpenSubjectAt) {
        { subject: CrmSubjectWire, pane: SubjectPane?, target: String? ->
            onOpenSubjectAt(SubjectRef.of(subject), pane, target)
        }
    }
    // ONE funnel for every row this screen paints — the long-press
    // menu's actions and the tap's open.
    val doors = sheets.doors(openSubject, keep, rememberCoreDoors())
    // Actionless notices reported by the subject sheets.
    val notice = remember { mutableStateOf<String?>(null) }
    val openTalk = remember(onOpenSubjectAt) {
        { ref: SubjectRef ->
            onOpenSubjectAt.invoke(ref, SubjectPane.TALK, null)
        }
    }
    // A null message clears the notice.
    val failures = remember { { message: String? -> notice.value = message; Unit } }
    SubjectSheetsHost(store, sheets, openTalk, failures)
    // The lists are remembered per store, so a new store starts fresh lists with their own status
    // and sort.
    val lists = remember(store) { BrowseLists(store, context) }
    val salesOn = store.salesVisible

    // One debounced (250ms) load per group, keyed on the query and the
    // group's status filter.
    LaunchedEffect(query, lists.envisioning.status) {
        // LaunchedEffect cancels this block whenever a key changes, so a query typed within 250ms
        // of the last one drops the pending load and only the final text is loaded.
        delay(250)
        lists.envisioning.load(query)
    }
    LaunchedEffect(query, lists.clients.status) {
        delay(250)
        lists.clients.load(query)
    }
    LaunchedEffect(query, lists.sales.status, salesOn) {
        // Returns before the delay, so a hidden sales group never loads. salesOn is a key, so
        // turning sales on restarts this effect and loads it.
        if (!salesOn) return@LaunchedEffect
        delay(250)
        lists.sales.load(query)
    }
    // The groups' counts, re-tallied for a new query or sales visibility.
    LaunchedEffect(query, salesOn) { lists.loadCounts(query) }
    // Every visible group in its fixed order; sales only while visible.
    val now = System.currentTimeMillis()
    // now is read once per composition, so every row's detail measures from the same time.
    val shown = buildList {
        // The envisioning and projects groups both read the store's projects and its has-more
        // flag, each through its own group.
        val (rows, more) = lists.envisioning.shown(store.projects, store.projectsHasMore)
        add(Shown("envisioning", SubjectState.PROJECT_GROUP_NAME, rows, more, lists.envisioning))
        val (prows, pmore) = lists.clients.shown(store.projects, store.projectsHasMore)
        add(Shown("projects", store.kindNames.project.plural, prows, pmore, lists.clients))
        // Partners and events carry no group, so they show no status or sort pickers and their
        // rows come straight from the store.
        add(Shown("partners", resources.getString(R.string.work_group_partners), store.partners, store.partnersHasMore))
        add(Shown("events", resources.getString(R.string.work_group_events), store.events, store.eventsHasMore))
        if (salesOn) {
            val (lrows, lmore) = lists.sales.shown(store.leads, store.leadsHasMore)
            add(Shown("sales", resources.getString(R.string.work_group_sales), lrows, lmore, lists.sales))
        }
    }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        WorkTopBar(stringResource(R.string.work_browse), stringResource(R.string.work_back), onBack)
        // ONE continuous scroll column — every group and fixed
        // destination as one lazy column.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            notice.value?.let { message ->
                item(key = "notice") {
                    WorkSection { WorkErrorNotice(message) }
                }
            }
            for (group in shown) {
                // Item keys here and below must stay distinct across the whole column, since
                // LazyColumn rejects duplicate keys.
                item(key = group.key) {
                    // Each group's fold persists in the preferences.
                    val folded = remember { mutableStateOf(prefs.getBoolean("fold.browse.${group.key}", false)) }
                    // The empty checks and the shown count use these rows. Only the display uses
                    // the starred-first order.
                    val rows = group.rows
                    // Starred rows lead; the order carries through inside each part.
                    val ordered = run {
                        // filter keeps the order, so starred and unstarred rows each keep the
                        // group's order.
                        val favs = rows.filter { store.states.resolved(it).starred }
                        favs + rows.filter { !store.states.resolved(it).starred }
                    }
                    WorkSection(
                        title = {
                            val onClick = remember(prefs, group) { {
                                // Flips the state first, then persists the new value. apply()
                                // writes in the background.
                                folded.value = !folded.value
                                prefs.edit().putBoolean("fold.browse.${group.key}", folded.value).apply()
                            } }
                            WorkFoldTitle(group.title, folded.value, resources.getString(R.string.work_folded), resources.getString(R.string.work_open), onClick)
                            if (group.key == "partners") {
                                Spacer(Modifier.weight(1f))
                                // A filter that encodes to null removes the saved key, so an
                                // absent key means the default filter. The store applies the
                                // filter after the write is queued.
                                val onFilter = remember(prefs, store) { { updated: OrganizationFilter ->
                                    prefs.edit()
                                        .apply { val encoded = updated.encoded(); if (encoded != null) putString("meet.workSidebar.filter.organizations", encoded) else remove("meet.workSidebar.filter.organizations") }
                                        .apply()
                                    store.applyOrganizationFilter(updated)
                                } }
                                OrganizationFilterButton(store.organizationFilter, store.organizationFacets, onFilter)
                            }
                        },
                    ) {
                    // A folded group shows its rows only while searching.
                    if (!folded.value || searching) {
                        // The status filter and sort pickers above the
                        // rows, for groups that load on their own.
                    group.group?.let { started ->
                        val statusTitle = resources.getString(R.string.work_status)
                        val statusValue = statusLabel(resources, store, started.kind, started.status, started.counts)
                        val statusChoices = SubjectStatusFilter.options(store.pipelines, started.kind).map { option ->
                            val optionLabel = statusLabel(resources, store, started.kind, option, started.counts)
                            // Changing the status changes a key of this group's LaunchedEffect
                            // above, so the group reloads after the 250ms delay.
                            val onSelected = remember(started, option) { { started.status = option } }
                            MenuChoice(optionLabel, checked = option == started.status, run = onSelected)
                        }
                        ChoiceMenuRow(statusTitle, statusValue, statusChoices)
                        WorkDivider()
                        val sortHeading = resources.getString(R.string.work_sort)
                        val sortValue = sortTitle(resources, started.sort)
                        val sortChoices = SubjectSort.entries.map { option ->
                            val optionLabel = sortTitle(resources, option)
                            val onSelected = remember(started, option) { { started.choose(option) } }
                            MenuChoice(optionLabel, checked = option == started.sort, run = onSelected)
                        }
                        ChoiceMenuRow(sortHeading, sortValue, sortChoices)
                        // The group's load error, with a retry, lives
                        // inside its group's slot.
                        val loadError = started.error
                            if (loadError != null) {
                                val retry = resources.getString(R.string.work_retry)
                                // A retry skips the debounce and loads at once in the screen's
                                // scope, with the current query because query is a remember key.
                                val onRetry = remember(started, query, scope) {
                                    { scope.launch { started.load(query) }; Unit }
                                }
                                WorkErrorNotice(loadError, retry, onRetry)
                        }
                        WorkDivider()
                    }
                    // Placeholder rows while nothing is here and
                    // something is loading.
                    if (rows.isEmpty() && store.isLoading) {
                        WorkPlaceholderRows()
                    }
                    // Both empty branches follow the store's overall loading flag, not this
                    // group's own load.
                    if (rows.isEmpty() && !store.isLoading) {
                        // The copy tells why the group is empty.
                        val emptyNote = if (searching) {
                            // Searching wins over the organization filter when choosing the empty
                            // copy.
                            resources.getString(R.string.work_nothing_matches)
                        } else if (group.key == "partners" && !store.organizationFilter.isDefault) {
                            // An active organization filter produced
                            // the emptiness.
                            resources.getString(R.string.work_nothing_matches)
                        } else if (group.key == "partners") {
                            resources.getString(R.string.work_no_partners)
                        } else {
                            resources.getString(R.string.nothing_here_yet)
                        }
                        WorkNote(emptyNote)
                    }
                    // Organization lines only when there is more than
                    // one block.
                    val blocks = OrganizationBuckets.of(ordered)
                    // Tracks the first row across all blocks, so no divider sits above the very
                    // first row while one still sits between blocks.
                    var first = true
                    for (block in blocks) {
                        // A lone block never gets a line, and an unnamed block never does. A named
                        // block with a null name shows the no-organization label.
                        if (block.named && blocks.size > 1) {
                            BucketLine(block.name ?: resources.getString(R.string.work_no_organization))
                        }
                        for (subject in block.rows) {
                            if (!first) WorkDivider()
                            first = false
                            val state = store.states.resolved(subject)
                            val detail = WorkFormat.subjectDetail(resources, store.kindNames, subject, now)
                            val rowDoors = subjectRowMenu(resources, store, subject, doors)
                            SubjectRow(
                                subject, state, detail, false, menu = rowDoors,
                                onOpen = remember(onOpenSubject, subject) {
                                    { onOpenSubject(subject) }
                                },
                            )
                        }
                    }
                    // A group with more rows names how many are shown.
                    if (group.hasMore) WorkNote(resources.getString(R.string.work_first_n, rows.size))
                    }
                    }
                }
                // The contacts sit right after the partners group.
                if (group.key == "partners") item(key = "contacts") { ContactsGroup(store, onOpenContact) }
            }
            // Offers and licenses show when their work module is on, or
            // when the modules are unknown.
            val sub = store.subjectState
            // A null subject state or null modules shows both groups. An empty module list shows
            // neither.
            val enabled = sub?.workModules?.map { it.value }
            if (enabled == null || enabled.contains("offers")) item(key = "offers") { OffersGroup(store) }
            if (enabled == null || enabled.contains("licenses")) item(key = "licenses") { LicensesGroup(store) }
            // With sales off, one row to turn it on.
            if (!salesOn) {
                item(key = "sales-off") {
                    // The footer takes the lead kind's singular and plural names, each passed
                    // through mid.
                    WorkSection(footer = resources.getString(R.string.work_turn_sales_on_footer, SubjectKindNames.mid(store.kindNames.lead.singular), SubjectKindNames.mid(store.kindNames.lead.plural))) {
                        val act = resources.getString(R.string.work_turn_sales_on)
                        val onTurnOn = remember(store) { { store.act { enableSales(store) } } }
                        WorkActionRow(act, onTurnOn, accent = true)
                    }
                }
            }
            // The other records row, offered only when a handler is given.
            if (onOtherRecords != null) item(key = "other-records") {
                WorkSection {
                    WorkSidebarRow(
                        icon = Icons.Filled.GridView,
                        label = stringResource(R.string.core_title),
                        trailing = "",
                        onClick = onOtherRecords,
                        flush = true,
                    )
                }
            }
            // Room below the last row.
            item { Spacer(Modifier.height(104.dp)) }
        }
    }
}

/** One shown group: its rows, whether more exist, and its own lazy load
 *  (null ⇒ rows come straight from the store). */
private class Shown(
    val key: String,
    val title: String,
    val rows: List<CrmSubjectWire>,
    val hasMore: Boolean,
    val group: BrowseLists.Group? = null,
)

/** The status option's title, with its count where one is known. */
private fun statusLabel(
    resources: Resources,
    store: WorkStore,
    kind: CrmSubjectKind,
    status: String,
    counts: Map<String, Int>,
): String {
    val base = SubjectStatusFilter.title(resources, store.pipelines, kind, status)
    /**
     * A count of zero still shows as a count. Only a status missing from the map shows the bare
     * title.
     */
    return counts[status]?.let { resources.getString(R.string.work_counted, base, it) } ?: base
}

/**
 * Every sort other than ALPHABETICAL reads as busiest.
 */
private fun sortTitle(
    resources: Resources,
    sort: SubjectSort,
): String = resources.getString(
    if (sort == SubjectSort.ALPHABETICAL) R.string.work_sort_alphabetical else R.string.work_sort_busiest,
)
