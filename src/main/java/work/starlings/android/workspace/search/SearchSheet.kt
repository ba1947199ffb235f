/*
 * Builds the search bottom sheet, which holds a query field, server-ranked results, Docs body
 * matches and a per-row verb menu. Typing updates query; two effects keyed on it fill hits,
 * partial and docHits after their own delays, and SearchPalette merges hits with recents, doors
 * and Core rows into the list that is shown. A row tap or a verb choice goes through
 * searchSheetOpen, which records the row, clears the shared menu state, dismisses the sheet and
 * then dispatches on SearchPalette.target. The private composables below only render rows and
 * resolve localized strings for doors, kinds and verbs.
 */
package work.starlings.android.workspace.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.SearchDestination
import work.starlings.android.SearchDoor
import work.starlings.android.SearchKind
import work.starlings.android.SearchPersonVerb
import work.starlings.android.SearchRow
import work.starlings.android.SearchRowVerb
import work.starlings.android.SearchSubjectVerb
import work.starlings.android.SearchVerb
import work.starlings.android.api.WorkRoutes
import work.starlings.android.core.CoreAccess
import work.starlings.android.host.MeetingFiling
import work.starlings.android.host.rememberHostStarter
import work.starlings.android.host.rememberSubjectRoomStarter
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.docs.DocsData
import work.starlings.android.workspace.docs.DocsSearchHit
import work.starlings.android.workspace.home.HomeRecents
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.TimeZone

/** Opens the search sheet; null where no opener is provided. */
val LocalSearchOpener = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Universal search sheet. On an empty query it shows the device's recent opens, the surface
 * doors and the direct verbs; otherwise the server's results ranked together with the doors and
 * Core rows, followed by Docs body matches.
 *
 * Opening any row records it in the device's recents, dismisses the sheet and runs the row's
 * target. Keyboard focus lands in the field when the sheet opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchSheet(
    account: OwnerAccount,
    tabs: List<MemberSurface>,
    onStartRoom: () -> Unit,
    dismiss: () -> Unit,
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val navigator = LocalWorkspaceNavigator.current
    // Keyed on account, so the email is read again only when the account changes; with no
    // credentials it falls back to an empty string, and that value keys the recents below.
    val email = remember(account) { account.session.credentials()?.email.orEmpty() }
    // The Docs client is rebuilt only when the account changes, so a pending body scan keeps one
    // client across recompositions.
    val data = remember(account) { DocsData(account.client) }
    /** The Docs body scan runs only when the tabs include Docs. */
    val docsSurface = tabs.contains(MemberSurface.DOCS)

    // query is the raw field text; both search effects trim it themselves, so adding only
    // whitespace still restarts them.
    var query by remember { mutableStateOf("") }
    // hits holds only the server rows; the shown list is derived from it on every recomposition
    // through SearchPalette.ranked.
    var hits by remember { mutableStateOf<List<SearchRow>>(emptyList()) }
    var partial by remember { mutableStateOf(false) }
    // Filled only by the Docs effect below, and cleared when that effect is skipped.
    var docHits by remember { mutableStateOf<List<DocsSearchHit>>(emptyList()) }
    /** The verb menu for the tapped result row. */
    val menuRowState = remember { mutableStateOf<SearchRow?>(null) }
    // The MutableState object itself is passed to searchSheetOpen so that it can close the menu;
    // menuRow is a delegate over the same state, for use inside this composable.
    var menuRow by menuRowState
    /** The device's recent opens. */
    val recents = remember(email) { HomeRecents.load(context, email) }

    /** The door table: surface → localized title, plus the two direct-verb doors. */
    val surfaceDoors = doorTitles()
    // Rows whose door has no entry in surfaceDoors keep the title SearchPalette gave them; the
    // others get the localized title from the map.
    val doors = remember(tabs, surfaceDoors) {
        SearchPalette.doorRows(tabs).map { row ->
            surfaceDoors[row.door]?.let { row.copy(title = it) } ?: row
        }
    }

    // Remembered with no key, so the same CoreAccess is reused for the life of this composition
    // even if context changes.
    val access = remember { CoreAccess.of(context) }
    val coreLabel = stringResource(R.string.search_kind_core)
    // isLinked, entities and recordCounts are read on every recomposition rather than remembered,
    // so the Core rows follow whatever access reports at that moment.
    val linked = access.isLinked()
    // An entity with no entry in recordCounts gets a null count, which coreTitle turns into the
    // plain kind label.
    val coreEntries = access.entities.map {
        SearchPalette.CoreEntry(it.id, it.pluralLabel, access.recordCounts[it.id])
    }
    /** The Core row's count line: the kind label without a count, otherwise the localized count. */
    val coreTitle =
        remember(coreLabel, context) {
            { visibleCount: Int? ->
                if (visibleCount == null) coreLabel
                else context.getString(R.string.core_search_row_count, visibleCount)
            }
        }
    // Core rows are built before ranking so they compete with hits, recents and doors in a single
    // ordered list.
    val coreRows = SearchPalette.coreRows(linked, coreEntries, coreTitle)
    val ranked = SearchPalette.ranked(hits, recents, doors, query, coreRows)
    // This flag decides the sheet's layout: the Recent, Go to and Do sections, or the ranked
    // results.
    val emptyQuery = SearchPalette.isEmptyQuery(query)

    // The workspace search — server-read, debounced; an empty query makes no request.
    LaunchedEffect(query) {
        // Example: the text "  ab " is sent as "ab", while text of spaces only counts as empty and
        // resets hits and partial without any request.
        val q = query.trim()
        if (q.isEmpty()) {
            hits = emptyList()
            partial = false
            return@LaunchedEffect
        }
        // A new query cancels this coroutine, so a keystroke within 150 ms ends the wait before
        // any request is made. Only the last pause in typing reaches the server.
        delay(150)
        /** The query carries the device's time zone. */
        val wire = runCatching { account.client.call(WorkRoutes.search(q, TimeZone.getDefault().id)) }.getOrNull()
        // Rows that SearchRow.fromWire cannot map return null and are dropped without notice.
        hits = wire?.rows.orEmpty().mapNotNull { row ->
            SearchRow.fromWire(row.kind.value, row.id, row.title, row.subtitle, row.door, row.image)
        }
        // partial is set when the response's partial value is present and non-empty; a missing
        // response or an empty value leaves it false.
        partial = !wire?.partial.isNullOrEmpty()
    }

    // The Docs body scan, with its own longer debounce; a failure yields no section.
    LaunchedEffect(query) {
        val q = query.trim()
        // Example: "a" or " a " is too short and clears docHits right away; "ab" waits 400 ms
        // before the scan, but only when the Docs tab is present.
        if (q.length < 2 || !docsSurface) {
            docHits = emptyList()
            return@LaunchedEffect
        }
        delay(400)
        // Any failure in the scan becomes an empty list, so the Docs section is simply left out.
        docHits = runCatching { data.search(q, 20) }.getOrDefault(emptyList())
    }

    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the sheet enters composition. runCatching
    // absorbs the exception requestFocus throws if the requester is not yet attached to the field.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }

    // Meet's entry points for the team room and for rooms about a subject.
    val onOpenTeamRoom = rememberHostStarter()
    val onMeetAbout = rememberSubjectRoomStarter()

    // Gathers every dependency of searchSheetOpen so that rows, Docs hits and the verb menu can
    // all pass just a row and an optional verb.
    fun rowTap(row: SearchRow, verb: SearchRowVerb?) =
        searchSheetOpen(context, email, dismiss, navigator, onStartRoom, onOpenTeamRoom, onMeetAbout, menuRowState, row, verb)

    // Skipping the partial state opens the sheet fully expanded, so the field and the list get the
    // full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = colors.canvas,
    ) {
        // imePadding keeps the bottom of the list above the on-screen keyboard while the field has
        // focus.
        Column(
            modifier =
                Modifier
                    .fillMaxHeight()
                    .navigationBarsPadding()
                    .imePadding(),
        ) {
            SheetHeader(
                title = stringResource(R.string.search_title),
                action = stringResource(R.string.search_done),
                onAction = dismiss,
            )
            // Every change writes query, which recomposes this sheet and restarts both
            // LaunchedEffects above.
            StarlingsField(
                value = query,
                onValueChange = { query = it },
                placeholder = stringResource(R.string.search_title),
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .focusRequester(focus),
            )

            // Empty query: Recent, Go to and Do sections. Otherwise the ranked rows, then the
            // Docs matches as their own titled section.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // In empty-query mode the server hits and Docs hits are cleared by their effects,
                // so the sections come from recents, doors and verbs.
                if (emptyQuery) {
                    val sections = SearchPalette.emptySections(ranked, recents)
                    if (sections.recent.isNotEmpty()) {
                        // Each section is a single lazy item holding its own column of rows; the
                        // keys only need to be unique within this LazyColumn.
                        item(key = "recent") {
                            RowSection(
                                header = stringResource(R.string.search_recent),
                                rows = sections.recent,
                                open = ::rowTap,
                                showVerbs = { menuRow = it },
                            )
                        }
                    }
                    // Unlike the other two sections, Go to is emitted even when it has no rows.
                    item(key = "goto") {
                        RowSection(
                            header = stringResource(R.string.search_go_to),
                            rows = sections.goTo,
                            open = ::rowTap,
                            showVerbs = { menuRow = it },
                        )
                    }
                    if (sections.verbs.isNotEmpty()) {
                        item(key = "") {
                            RowSection(
                                header = stringResource(R.string.search_do),
                                rows = sections.verbs,
                                open = ::rowTap,
                                showVerbs = { menuRow = it },
                            )
                        }
                    }
                } else {
                    // The Docs section is derived from both ranked and docHits, with the hit id as
                    // the key that docTail is given.
                    val docSection = SearchPalette.docTail(
                        ranked = ranked,
                        docHits = docHits,
                        id = { it.id },
                    )
                    // With nothing to show, the message reads as partial instead of empty when the
                    // server reported a partial search.
                    if (ranked.isEmpty() && docSection.isEmpty()) {
                        item(key = "empty") {
                            Text(
                                stringResource(if (partial) R.string.search_partial else R.string.search_nothing),
                                modifier = Modifier.padding(horizontal = 16.dp),
                                color = colors.secondary,
                                style = StarlingsType.body,
                            )
                        }
                    } else {
                        if (ranked.isNotEmpty()) {
                            item(key = "rows") {
                                RowSection(
                                    header = null,
                                    rows = ranked,
                                    open = ::rowTap,
                                    showVerbs = { menuRow = it },
                                )
                            }
                        }
                        if (docSection.isNotEmpty()) {
                            item(key = "docs") {
                                ListSection(header = stringResource(R.string.search_docs)) {
                                    docSection.forEachIndexed { i, hit ->
                                        DocHitRow(
                                            hit = hit,
                                            divider = i < docSection.lastIndex,
                                        ) {
                                            // A Docs hit has no SearchRow of its own, so a
                                            // document row is built from its id and title and
                                            // opened with no verb, the same way a plain row tap
                                            // is.
                                            rowTap(SearchPalette.documentRow(hit.id, hit.title), null)
                                        }
                                    }
                                }
                            }
                        }
                        // Flags results from a partial search.
                        if (partial) {
                            item(key = "partial") {
                                Text(
                                    stringResource(R.string.search_partial),
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    color = colors.secondary,
                                    style = StarlingsType.body,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The verb menu for the tapped row: each verb dismisses the sheet and runs its target.
    menuRow?.let { row ->
        val verbs = SearchPalette.verbs(row)
        // confirmButton is left empty because each verb button in the body acts as its own
        // confirmation.
        AlertDialog(
            onDismissRequest = { menuRow = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { menuRow = null }) {
                    Text(stringResource(R.string.search_cancel), color = colors.primary)
                }
            },
            title = {
                Text(
                    row.title,
                    style = StarlingsType.headline,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            text = {
                Column {
                    // Verbs are recomputed here from the row rather than taken from the row that
                    // was tapped, so the menu lists whatever SearchPalette.verbs returns now.
                    verbs.forEach { verb ->
                        TextButton(
                            onClick = { rowTap(row, verb) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                verbTitle(verb),
                                color = colors.accent,
                                style = StarlingsType.body,
                            )
                        }
                    }
                }
            },
            containerColor = colors.elevated,
            titleContentColor = colors.primary,
        )
    }
}

/** Opens a row of the search sheet with the chosen verb: records it in the device's recents, closes
 * the verb menu and the sheet, then runs the row's target. */
internal fun searchSheetOpen(
    context: Context,
    owner: String,
    dismiss: () -> Unit,
    navigator: WorkspaceNavigator?,
    onStartRoom: () -> Unit,
    startHost: (String) -> Unit,
    meetAbout: (MeetingCategoryUpdate) -> Unit,
    verbs: MutableState<SearchRow?>,
    row: SearchRow,
    verb: SearchRowVerb?,
) {
    // Record the open in the device's recents.
    HomeRecents.remember(context, owner, row)
    // The menu is cleared before dismiss so the dialog does not stay on screen over the closing
    // sheet.
    verbs.value = null
    dismiss()
    // The row is already recorded and the sheet already dismissed at this point, so a null target,
    // or a Path target with no navigator, still leaves an entry in recents.
    when (val target = SearchPalette.target(row, verb)) {
        is SearchPalette.Target.Path ->
            navigator?.open(target.surface, target.path)
        SearchPalette.Target.StartRoom ->
            onStartRoom()
        // The team room is started through the host starter with the fixed key "team".
        SearchPalette.Target.OpenTeamRoom ->
            startHost("team")
        is SearchPalette.Target.MeetAbout ->
            meetAbout(MeetingFiling.about(target.kind, target.id, target.title))
        null -> {}
    }
}

/** A ListSection over the result rows, with an optional header. */
@Composable
private fun RowSection(
    header: String?,
    rows: List<SearchRow>,
    open: (SearchRow, SearchRowVerb?) -> Unit,
    showVerbs: (SearchRow) -> Unit,
) {
    // Every row gets a divider except the last one, so the section ends without a trailing line.
    ListSection(header = header) {
        rows.forEachIndexed { i, row ->
            ResultRow(
                row = row,
                divider = i < rows.lastIndex,
                open = { open(row, null) },
                showVerbs = { showVerbs(row) },
            )
        }
    }
}

/** One result row: title, optional subtitle, a kind caption, and a verbs affordance that
 * opens the verb menu only for rows that carry verbs. */
@Composable
private fun ResultRow(
    row: SearchRow,
    divider: Boolean,
    open: () -> Unit,
    showVerbs: () -> Unit,
) {
    val colors = Starlings.colors
    // Computed per row so that the arrow button appears only for rows that have verbs.
    val verbs = SearchPalette.verbs(row)
    ListRow(
        modifier = Modifier.clickable(role = Role.Button, onClick = open),
        divider = divider,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = row.title,
                    color = colors.primary,
                    style = StarlingsType.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty subtitle leaves out its line completely, so the row height shrinks to
                // the title alone.
                if (row.subtitle.isNotEmpty()) {
                    Text(
                        text = row.subtitle,
                        color = colors.secondary,
                        style = StarlingsType.footnote,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The caption is uppercased with the device's default locale, which matches the locale
            // of the resources it comes from.
            Text(
                text = kindLabel(row.kind).uppercase(Locale.getDefault()),
                color = colors.secondary,
                style = StarlingsType.caption2.copy(fontWeight = FontWeight.SemiBold),
            )
            if (verbs.isNotEmpty()) {
                val verbsCD = stringResource(R.string.search_row_verbs)
                // This box is a separate clickable inside the row, so a tap on it opens the verb
                // menu instead of the row's target.
                Box(
                    modifier =
                        Modifier
                            .padding(start = 6.dp)
                            .size(32.dp)
                            .clickable(role = Role.Button, onClick = showVerbs)
                            .clearAndSetSemantics {
                                contentDescription = verbsCD
                                role = Role.Button
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.secondary,
                    )
                }
            }
        }
    }
}

/** One Docs body match: title over a two-line excerpt. */
@Composable
private fun DocHitRow(
    hit: DocsSearchHit,
    divider: Boolean,
    open: () -> Unit,
) {
    val colors = Starlings.colors
    ListRow(
        modifier = Modifier.clickable(role = Role.Button, onClick = open),
        divider = divider,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = hit.title,
                color = colors.primary,
                style = StarlingsType.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The raw snippet is passed through SearchPalette.snippetText before display, then cut
            // to two lines with an ellipsis.
            Text(
                text = SearchPalette.snippetText(hit.snippet),
                color = colors.secondary,
                style = StarlingsType.footnote,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The localized titles behind the surface doors, plus the two direct-verb doors. */
@Composable
private fun doorTitles(): Map<SearchDoor, String> =
    buildMap {
        // Only surfaces whose id SearchDestination.read can parse get a door title; the others
        // fall back to the palette's default title in doors.
        MemberSurface.entries.forEach { surface ->
            SearchDestination.read(surface.id)?.let {
                put(SearchDoor.Destination(it), stringResource(surface.titleResource))
            }
        }
        // The two verb doors are added outside the surface loop, so they have titles whether or
        // not any surface is present.
        put(SearchDoor.Verb(SearchVerb.START_ROOM), stringResource(R.string.search_verb_start_room))
        put(SearchDoor.Verb(SearchVerb.OPEN_INTERNAL_ROOM), stringResource(R.string.search_verb_open_team_room))
    }

/** The kind caption line. */
@Composable
private fun kindLabel(kind: SearchKind): String =
    stringResource(
        when (kind) {
            SearchKind.SUBJECT -> R.string.search_kind_subject
            SearchKind.PERSON -> R.string.search_kind_person
            SearchKind.AGENT -> R.string.search_kind_agent
            SearchKind.CONTACT -> R.string.search_kind_contact
            SearchKind.THREAD -> R.string.search_kind_thread
            SearchKind.DOCUMENT -> R.string.search_kind_document
            SearchKind.FOLDER -> R.string.search_kind_folder
            SearchKind.EVENT -> R.string.search_kind_event
            SearchKind.TASK -> R.string.search_kind_task
            SearchKind.ISSUE -> R.string.search_kind_issue
            SearchKind.GOAL -> R.string.search_kind_goal
            SearchKind.DECISION -> R.string.search_kind_decision
            SearchKind.MILESTONE -> R.string.search_kind_milestone
            SearchKind.CALL -> R.string.search_kind_call
            SearchKind.CORE -> R.string.search_kind_core
            // Destination and verb rows reuse the Go to and Do section headers as their kind
            // caption.
            SearchKind.DESTINATION -> R.string.search_go_to
            SearchKind.SETTINGS -> R.string.search_kind_settings
            SearchKind.VERB -> R.string.search_do
        },
    )

/** One verb's menu title. */
@Composable
private fun verbTitle(verb: SearchRowVerb): String =
    stringResource(
        when (verb) {
            is SearchRowVerb.Subject -> when (verb.verb) {
                SearchSubjectVerb.NEW_TASK -> R.string.search_verb_new_task
                SearchSubjectVerb.NEW_ISSUE -> R.string.search_verb_new_issue
                SearchSubjectVerb.NEW_DOCUMENT -> R.string.search_verb_new_document
                // The subject's start-room verb shows a "meet about" title, which matches the
                // MeetAbout target that searchSheetOpen dispatches to Meet.
                SearchSubjectVerb.START_ROOM -> R.string.search_verb_meet_about
            }
            is SearchRowVerb.Person -> when (verb.verb) {
                SearchPersonVerb.MESSAGE -> R.string.search_verb_message
                SearchPersonVerb.WAVE -> R.string.search_verb_wave
                SearchPersonVerb.CALL -> R.string.search_verb_call
            }
        },
    )
