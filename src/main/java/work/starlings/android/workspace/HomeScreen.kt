/*
 * Builds the Home tab from a HomeModel and a HomeSetup, both kept per account, plus a clock value
 * that ticks once a second and that the time-based cards read. One card lambda draws each module
 * id in the visible layout. Depending on the model's ready flags and HomeLayout.draws, it shows a
 * loading placeholder, the card, or nothing. On a regular width the ids are split into two columns
 * by their measured heights. Before the first split, and on a narrow width, they stack in one
 * keyed column. Note editing, note filing and the Home settings sheet are overlays, each opened
 * and closed through its own local state.
 */
package work.starlings.android.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.HomeLayout
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.SearchRow
import work.starlings.android.Upcoming
import work.starlings.android.Workspaces
import work.starlings.android.ui.HomeLoadingCard
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.isRegularWidth
import work.starlings.android.ui.toast
import work.starlings.android.workspace.calendar.GoogleCalendarTarget
import work.starlings.android.workspace.calendar.rememberGoogleCalendarConnect
import work.starlings.android.workspace.home.CommercialCard
import work.starlings.android.workspace.home.EventsCard
import work.starlings.android.workspace.home.FileQuickNoteSheet
import work.starlings.android.workspace.home.HomeFeed
import work.starlings.android.workspace.home.HomeHero
import work.starlings.android.workspace.home.HomeInbox
import work.starlings.android.workspace.home.HomeLinks
import work.starlings.android.workspace.home.HomeMine
import work.starlings.android.workspace.home.HomeModel
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.android.workspace.home.HomeSettingsSheet
import work.starlings.android.workspace.home.HomeSetup
import work.starlings.android.workspace.home.HomeWorkspaceSwitcher
import work.starlings.android.workspace.home.InboxCard
import work.starlings.android.workspace.home.MineCard
import work.starlings.android.workspace.home.QuickAccessCard
import work.starlings.android.workspace.home.QuickNoteDrawer
import work.starlings.android.workspace.home.QuickNotesCard
import work.starlings.android.workspace.home.RoomCard
import work.starlings.android.workspace.home.SetupCard
import work.starlings.android.workspace.home.SetupChecklist
import work.starlings.android.workspace.home.UpcomingCard
import work.starlings.android.workspace.search.LocalSearchOpener
import work.starlings.android.workspace.search.SearchPalette
import work.starlings.android.workspace.settings.SettingsButton
import work.starlings.android.workspace.settings.SettingsPages
import work.starlings.android.workspace.settings.SettingsRequest
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.contracts.QuickNote

/**
 * The Home tab: the clock and date, the workspace switcher with the search and settings buttons,
 * the setup checklist, then the member's enabled modules in their saved order, in one column, or
 * in two balanced columns on a regular width. Pull to refresh reads every section again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(account: OwnerAccount, onJoinRoom: (String) -> Unit, onStartRoom: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val uriHandler = LocalUriHandler.current
    // The navigator may be null; every navigation below goes through a safe call, so those taps do
    // nothing without one.
    val navigator = LocalWorkspaceNavigator.current
    val favorites = LocalFavorites.current
    val team = LocalTeamStore.current
    val scope = rememberCoroutineScope()
    // Keyed on the account, so a different account gets a fresh model; paintSnapshots runs once,
    // when the model is created, before any load.
    val model = remember(account) { HomeModel(account, favorites).also { it.paintSnapshots() } }
    // Takes the active workspace's web origin only when created, so it changes only when the
    // account does.
    val setup = remember(account) { HomeSetup(account, Workspaces.active.webOrigin) }
    // Falls back to an empty string when no credentials are stored; it feeds the room card and
    // keys the recents read.
    val email = remember(account) { account.session.credentials()?.email.orEmpty() }
    val settingsRequest = remember { SettingsRequest() }
    // rememberSaveable keeps the settings sheet open across configuration changes, unlike the note
    // overlays, which use plain remember.
    var homeSettings by rememberSaveable { mutableStateOf(false) }
    // Null closes the drawer; otherwise holds the note as it was when opened.
    var editing by remember { mutableStateOf<QuickNote?>(null) }
    // Null closes the filing sheet; it can be set while editing is also set, so the sheet opens
    // over the drawer.
    var filing by remember { mutableStateOf<QuickNote?>(null) }
    var connectError by remember { mutableStateOf<String?>(null) }
    // Runs for as long as the screen stays composed, and each tick recomposes everything that
    // reads nowMs.
    val nowMs by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }

    // A settings link (`/settings#settings-<page>`) opens the sheet at its page.
    rememberWorkspaceRoute(MemberSurface.HOME) { path -> SettingsPages.page(path.substringAfter("#settings-", ""))?.let(settingsRequest::open) }
    // The first read is forced; a resume reads again unless the last read is under a minute old.
    LaunchedEffect(model) { loadHome(model, context, team, setup) }
    // Launched in the screen's scope, so a read still running is cancelled when Home leaves
    // composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { readHome(model, context) } }
    // Keyed on the alert itself: each new alert shows one danger toast, and clearing it lets the
    // same text toast again later.
    LaunchedEffect(model.alert) {
        model.alert?.let {
            toast(it, ToastTone.DANGER)
            model.alert = null
        }
    }
    // A failed connect is kept here and passed to the agenda card; a successful one forces a model
    // read.
    val connect = rememberGoogleCalendarConnect(
        account,
        onFailure = { connectError = it },
        onConnected = { model.read(context, force = true) },
    )
    // Paths that HomeLinks maps to no surface are dropped.
    val openPath: (String) -> Unit = { path -> HomeLinks.surface(path)?.let { navigator?.open(it, path) } }
    // Only path and start-room targets act from here; any other target the palette returns is
    // ignored.
    val openRow: (SearchRow) -> Unit = { row ->
        when (val target = SearchPalette.target(row, null, model.room?.slug)) {
            is SearchPalette.Target.Path -> navigator?.open(target.surface, target.path)
            SearchPalette.Target.StartRoom -> onStartRoom()
            else -> Unit
        }
    }

    // A module id not matched below, or one whose HomeLayout.draws check fails, emits nothing and
    // so takes no space. The agenda plan is rebuilt on every recomposition, so at least once a
    // second.
    val card: @Composable (String) -> Unit = { id ->
        when (id) {
            "agenda" -> if (!model.upcomingReady) HomeLoadingCard(2, 44.dp) else UpcomingCard(
                plan = Upcoming.classify(model.raw.map(HomeFeed::upcoming), nowMs, preferences = model.preferences),
                raw = model.raw,
                nowMs = nowMs,
                ownSlug = model.room?.slug.orEmpty(),
                unavailable = model.calendarUnavailable,
                notConnected = model.calendarNotConnected,
                connecting = connect.busy == GoogleCalendarTarget.OWN,
                connectError = connectError,
                onConnect = { connect.start(GoogleCalendarTarget.OWN) },
                onJoin = { target ->
                    when (target) {
                        is HomeFeed.JoinTarget.Room -> onJoinRoom(target.link)
                        HomeFeed.JoinTarget.OwnRoom -> onStartRoom()
                        is HomeFeed.JoinTarget.External -> uriHandler.openUri(target.url)
                    }
                },
                onDemote = { event, demoted -> scope.launch { setEventDemoted(model, context, event, demoted) } },
                onOpen = { openPath(HomeLinks.calendarEvent(it.id, it.start)) },
            )
            "events" -> if (HomeLayout.draws(id, model.events.isNotEmpty())) {
                // Event links open through the URI handler, not the in-app navigator.
                EventsCard(model.events, nowMs) { uriHandler.openUri(it) }
            }
            "room" -> RoomCard(model.room, model.roomLoading, model.roomUnmapped, email, onStartRoom)
            "notes" -> QuickNotesCard(
                notes = model.notes,
                saving = model.noteSaving,
                error = model.noteError,
                nowMs = nowMs,
                create = { createNoteFromText(model, it) },
                delete = { scope.launch { deleteNoteAndPlay(model, it, view) } },
                edit = { editing = it },
                fileNote = { filing = it },
            )
            "messages" -> if (!model.workReady) HomeLoadingCard(HomeInbox.cap, 44.dp)
            else if (HomeLayout.draws(id, HomeInbox.rows(model.inbox).isNotEmpty())) InboxCard(
                items = model.inbox,
                calendar = model.raw,
                nowMs = nowMs,
                answeringKey = model.answeringKey,
                rosterName = { sender -> team?.roster?.peers?.firstOrNull { it.email.equals(sender, true) }?.name },
                open = openPath,
                respond = { item, reply -> scope.launch { respondToInvitation(model, item, reply) } },
                answerForwarded = { item, add -> scope.launch { answerForwardedItem(model, item, add) } },
            )
            "work" -> {
                // Planned again against the current time on each recomposition; the card shows
                // only when the plan has entries.
                val mine = HomeMine.plan(model.mineTasks, model.mineIssues, nowMs)
                if (HomeLayout.draws(id, !mine.isEmpty)) MineCard(mine, openPath)
            }
            "commercial" -> model.commercial?.let { CommercialCard(it) }
            HomeLayout.RECENT -> {
                // Read again only when the email or HomeRecents' change counter moves. Reading
                // intValue here also subscribes this card to that counter.
                val recents = remember(email, HomeRecents.changes.intValue) { HomeRecents.homeRows(context, email) }
                // The recent rows are merged with the starred rows, using each row's key as its
                // identity.
                val rows = HomeLayout.mergeRecent(recents, model.starred) { it.key }
                if (HomeLayout.draws(id, rows.isNotEmpty())) QuickAccessCard(rows, model.starred, openRow)
            }
        }
    }

    // The saved layout, filtered by the work modules and by whether those are known yet. Its order
    // is the drawing order in both layouts.
    val visible = HomeLayout.visible(model.layout, model.workModules, model.workModulesKnown)
    val wide = isRegularWidth()
    // Last measured pixel height for each module id. It is not keyed, so heights survive a change
    // to visible and feed the next packing.
    val heights = remember { mutableStateMapOf<String, Double>() }
    // Reset to null whenever visible changes, which falls back to the single column until the
    // effect below packs again.
    val columns = remember(visible) { mutableStateOf<Map<String, Boolean>?>(null) }
    // On a regular width the modules are packed into two columns by their measured heights, and
    // repacked whenever the packing has become lopsided.
    if (wide) LaunchedEffect(visible) {
        // The first packing uses only heights already measured, so newly shown modules may have
        // none yet.
        columns.value = HomeLayout.packColumns(visible, heights.toMap(), 20.0)
        // Each change to the height map goes to the collector, which may repack. The collection
        // never ends on its own; it stops only when visible changes or the width stops being
        // regular.
        snapshotFlow { heights.toMap() }.collect(ColumnAssignmentCollector(visible, columns))
    }

    // A pull runs the same full load as the first composition. The spinner follows
    // model.refreshing, not this coroutine.
    PullToRefreshBox(
        isRefreshing = model.refreshing,
        onRefresh = { scope.launch { loadHome(model, context, team, setup) } },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HomeWorkspaceSwitcher(Modifier.weight(1f))
                // The search button appears only when a search opener is provided.
                LocalSearchOpener.current?.let { openSearch ->
                    IconButton(onClick = openSearch) {
                        Icon(Icons.Outlined.Search, stringResource(R.string.search_title), tint = Starlings.colors.secondary)
                    }
                }
                // settingsRequest is opened both by settings links and by setup steps, and is
                // handed to the button here; the Home entry only flips the local sheet flag.
                SettingsButton(account, openHomeSettings = { homeSettings = true }, request = settingsRequest)
            }
            HomeHero(nowMs)
            // A settings step goes through the same request as a settings link. Other steps
            // navigate to Work, start the room or open the web.
            if (setup.draws) SetupCard(
                card = setup.card(),
                canTurnOff = setup.setup?.canTurnOff == true,
                error = setup.error,
                open = { step ->
                    when (val destination = SetupChecklist.destination(step, Workspaces.active.webOrigin)) {
                        is SetupChecklist.Destination.Settings -> settingsRequest.open(destination.page)
                        SetupChecklist.Destination.Work -> navigator?.open(MemberSurface.WORK)
                        SetupChecklist.Destination.Room -> onStartRoom()
                        is SetupChecklist.Destination.Web -> uriHandler.openUri(destination.url)
                    }
                },
                skip = { scope.launch { skipSetupStep(setup, context, it) } },
                hide = setup::hide,
                turnOff = { scope.launch { turnOffSetup(setup, context) } },
                retry = { scope.launch { loadSetup(setup, context) } },
            )
            // Read once into a local, so the null check and the filters below see the same
            // assignment.
            val assignment = columns.value
            if (wide && assignment != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // true is the first (start) column and false the second. An id missing from
                    // the assignment matches neither side and is not drawn.
                    listOf(true, false).forEach { side ->
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            visible.filter { assignment[it] == side }.forEach { id ->
                                key(id) { Column(Modifier.onSizeChanged { heights[id] = it.height.toDouble() }) { card(id) } }
                            }
                        }
                    }
                }
            } else {
                // Keyed, so a card keeps its state (an open note editor) when modules before it appear.
                visible.forEach { key(it) { card(it) } }
            }
        }
    }

    editing?.let { shown ->
        // The drawer follows the note as stored, so a save shows the saved body.
        val note = model.notes.firstOrNull { it.id == shown.id } ?: shown
        // Save, file and delete act on the looked-up note, so they use the stored version, not the
        // one the drawer opened with.
        QuickNoteDrawer(
            note = note,
            saving = model.noteSaving,
            error = model.noteError,
            save = { model.updateNote(note, it) },
            file = { filing = note },
            delete = { scope.launch { deleteNoteAndPlay(model, note, view) } },
            dismiss = { editing = null },
        )
    }
    // The sheet's callback gives the title before the thread id, and the model's file takes them
    // in the other order.
    filing?.let { note ->
        FileQuickNoteSheet(
            note = note,
            load = model::loadFilingOptions,
            file = { kind, subject, title, threadId -> model.file(note, kind, subject, threadId, title) },
            dismiss = { filing = null },
        )
    }
    // Layout saves and the following-rows change each launch in the screen scope, while the sheet
    // shows the model's saving flag and error.
    if (homeSettings) HomeSettingsSheet(
        layout = model.layout,
        workModules = model.workModules,
        saving = model.layoutSaving,
        error = model.layoutError,
        followingRows = model.preferences.homeFollowingRows,
        followingLoaded = model.preferencesLoaded,
        save = { scope.launch { saveLayout(model, it) } },
        setFollowingRows = { scope.launch { setFollowingRows(model, it) } },
        dismiss = { homeSettings = false },
    )
}
