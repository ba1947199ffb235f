package work.starlings.android.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.OwnerAccount
import work.starlings.android.StarlingsApp
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToastHost
import work.starlings.android.widgets.LaunchAction
import work.starlings.android.workspace.home.HomeLinks
import work.starlings.android.workspace.search.LocalSearchOpener
import work.starlings.android.workspace.search.SearchSheet
import work.starlings.android.workspace.settings.LanguageLaunch
import work.starlings.android.workspace.team.LocalTeamMedia
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.TeamTabBadge
import work.starlings.android.workspace.team.rememberTeamStore
import work.starlings.android.workspace.work.LocalKindNames
import work.starlings.android.workspace.work.rememberKindNames

/**
 * The five-surface shell: home, calendar, work, team and docs as
 * switchable tabs in a bottom navigation bar.
 */
@Composable
fun WorkspaceShell(
    account: OwnerAccount,
    onJoinRoom: (String) -> Unit,
    onStartRoom: () -> Unit,
    /** A pending link, replayed once the shell exists; [onPathTaken]
     * is called when it has been consumed. */
    incomingPath: String? = null,
    onPathTaken: () -> Unit = {},
) {
    // Every navigation below works from this list - one filter decides
    // availability instead of a visibility check duplicated per caller.
    val tabs = SurfaceVisibility.visible(null, true)
    // Saved across configuration changes and process recreation; a fresh shell starts on HOME.
    var selected by rememberSaveable { mutableStateOf(MemberSurface.HOME) }
    // The navigator is the only writer of the selected tab, so tab clicks, links and quick notes
    // all switch surfaces the same way.
    val navigator = rememberNavigator { selected = it }

    // Resolve the incoming link through HomeLinks and open its surface
    // when that surface is one of the visible tabs.
    LaunchedEffect(incomingPath) {
        val path = incomingPath ?: return@LaunchedEffect
        // The link is marked consumed before it is resolved, so an unknown path or one for a
        // hidden surface is dropped and never replayed.
        onPathTaken()
        // Only links resolving to a visible tab navigate; anything else is ignored without
        // feedback.
        val surface = HomeLinks.surface(path)?.takeIf { it in tabs } ?: return@LaunchedEffect
        navigator.open(surface, path)
    }
    // A pending quick note lands on the Home surface.
    val quickNote by LaunchAction.pendingQuickNote
        .collectAsStateWithLifecycle()
    LaunchedEffect(quickNote) {
        // Runs again only when the flag changes, so a flag that stays true does not reopen HOME.
        if (quickNote) navigator.open(MemberSurface.HOME)
    }

    // Search sheet state lives here, above the surfaces, so any surface
    // can open it.
    var searching by rememberSaveable { mutableStateOf(false) }

    // The team store and favorites live at the shell so every surface
    // shares them.
    val colors = Starlings.colors
    val team = rememberTeamStore(account, onJoinRoom)
    val saved = rememberFavorites(account)
    // The room's object kind names, read by every surface.
    val kindNames = rememberKindNames(account)
    // Apply the account's language choice.
    val context = LocalContext.current
    // Keyed on the account, so the language is reapplied when the account changes; the application
    // context outlives this screen.
    LaunchedEffect(account) {
        LanguageLaunch.apply(context.applicationContext, account)
    }
    // Provided around the whole Scaffold so the bar, the surfaces and the search sheet all read
    // the same instances.
    CompositionLocalProvider(
        LocalWorkspaceNavigator provides navigator,
        LocalFavorites provides saved,
        LocalTeamStore provides team,
        LocalTeamMedia provides team.media,
        // Any surface can open the search sheet.
        LocalSearchOpener provides { searching = true },
        LocalKindNames provides kindNames,
    ) {
        // The update banner appears only when the application is a StarlingsApp; otherwise the top
        // bar stays empty.
        Scaffold(
            topBar = { (context.applicationContext as? StarlingsApp)?.let { UpdateBanner(it.upgrade) } },
            bottomBar = {
                NavigationBar(containerColor = colors.panel) {
                    tabs.forEach { surface ->
                        NavigationBarItem(
                            selected = surface == selected,
                            onClick = { navigator.open(surface) },
                            icon = {
                                if (surface == MemberSurface.TEAM) {
                                    // Only the Team tab shows a badge, driven by the shared team
                                    // store.
                                    TeamTabBadge(team) {
                                        Icon(surface.icon, contentDescription = null)
                                    }
                                } else {
                                    Icon(surface.icon, contentDescription = null)
                                }
                            },
                            label = { Text(stringResource(surface.titleResource)) },
                        )
                    }
                }
            },
            containerColor = colors.canvas,
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when (selected) {
                    MemberSurface.HOME -> HomeScreen(account, onJoinRoom, onStartRoom)
                    MemberSurface.CALENDAR -> CalendarScreen(account, onJoinRoom)
                    MemberSurface.WORK -> WorkScreen(account)
                    MemberSurface.TEAM -> TeamScreen(account, onJoinRoom)
                    MemberSurface.DOCS -> DocsScreen(account)
                }
                // One toast host for every surface.
                StarlingsToastHost(1)
            }
            // Placed outside the padded Box so the sheet covers the whole scaffold; it gets the
            // same tab list, so search offers only visible surfaces.
            if (searching) {
                SearchSheet(
                    account = account,
                    tabs = tabs,
                    onStartRoom = onStartRoom,
                    dismiss = { searching = false },
                )
            }
        }
    }
}
