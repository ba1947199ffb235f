package work.starlings.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import work.starlings.android.host.RoomHost
import work.starlings.android.share.ShareDrain
import work.starlings.android.support.SupportHost
import work.starlings.android.ui.LocalHorizontalSizeClass
import work.starlings.android.ui.SizeClasses
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToastHost
import work.starlings.android.widgets.LaunchAction
import work.starlings.android.widgets.NextMeetingDoor
import work.starlings.android.widgets.WidgetStore

class MainActivity : ComponentActivity() {
    /**
     * Workspace link to show, set by routing, a carried-over link or the next-meeting action.
     */
    private val incomingLink = MutableStateFlow<String?>(null)

    /** in-app path to open, from a widget, an app link or a launch action */
    private val incomingPath = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as StarlingsApp
        // A recreated activity gets its original intent back, so fresh is false there and one-shot
        // actions, paths and link opens are not repeated.
        route(intent, fresh = savedInstanceState == null)
        val call = app.call
        setContent {
            val sc = calculateWindowSizeClass(this@MainActivity)
            CompositionLocalProvider(LocalHorizontalSizeClass provides SizeClasses.horizontal(sc)) {
                StarlingsTheme {
                Box(
                    Modifier.fillMaxSize().background(Starlings.colors.canvas),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val current by app.accounts.collectAsStateWithLifecycle()
                    // Keying on the account drops all App state when the account changes, and the
                    // effect below reruns once per account.
                    key(current) {
                        LaunchedEffect(current) {
                            announceArrival(app)
                            // pick up a workspace link carried over, if any
                            app.workspaces.takeCarried()?.let { incomingLink.value = it }
                            app.refreshWorkspace()
                        }
                        val link by incomingLink.collectAsStateWithLifecycle()
                        val path by incomingPath.collectAsStateWithLifecycle()
                        App(
                            app,
                            call,
                            current,
                            link,
                            path,
                            onPathConsumed = { incomingPath.value = null },
                        )
                    }
                    LinkOfferDialog(app)
                    SupportHost(app.accounts.collectAsStateWithLifecycle().value)
                    // a single toast outlet over all content
                    StarlingsToastHost(0, Modifier.safeDrawingPadding())
                }
            }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent always counts as fresh, since it has not been routed before.
        route(intent)
    }

    override fun onResume() {
        super.onResume()
        (application as StarlingsApp).resumedWithoutCallback()
        // pending shares are drained after the callback check
        ShareDrain.drain(application as StarlingsApp)
    }

    private fun route(intent: Intent?, fresh: Boolean = true) {
        // an intent flagged for the waiting room opens it on the current host
        if (intent?.getBooleanExtra("waiting_room", false) == true) {
            (application as StarlingsApp).host.value?.showWaitingRoom()
            // No other routing runs for this intent, and nothing happens if there is no current
            // host.
            return
        }
        // launcher shortcut action first
        LaunchAction.from(intent?.getStringExtra("work.starlings.android.extra.LAUNCH_ACTION"))?.let { if (fresh) perform(it); return }
        // a workspace path handed over as an extra
        intent?.getStringExtra("work.starlings.android.extra.WORKSPACE_PATH")?.let { if (fresh) incomingPath.value = it; return }
        val data = intent?.dataString ?: return
        val app = application as StarlingsApp
        // callbacks ride the same app link — let the app handle them before the page routes
        if (app.handleCallback(data)) return
        when (val route = AppLinks.route(data)) {
            is AppLinks.Route.Link -> if (fresh) {
                app.openLink(route.link) { incomingLink.value = it }
            } else if (WorkspaceLinks.isActive(route.link)) {
                // not a fresh launch: only surface a link that is still active
                incomingLink.value = route.link
            }
            is AppLinks.Route.Path -> if (fresh) incomingPath.value = route.path
            AppLinks.Route.Ignore -> Unit
        }
    }

    /** Runs a launcher action. */
    private fun perform(action: LaunchAction) {
        when (action) {
            LaunchAction.NEW_QUICK_NOTE -> LaunchAction.pendingQuickNote.value = true
            LaunchAction.JOIN_NEXT_MEETING -> {
                val agenda = WidgetStore.agenda(this, (application as StarlingsApp).account)
                // The door is chosen against the current wall-clock time.
                when (val door = NextMeetingDoor.resolve(agenda, System.currentTimeMillis())) {
                    is NextMeetingDoor.Room -> incomingLink.value = door.link
                    is NextMeetingDoor.External -> runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(door.url)))
                    }
                    is NextMeetingDoor.Event -> incomingPath.value = door.path
                    // Used when the agenda offers no meeting to join.
                    NextMeetingDoor.Calendar -> incomingPath.value = "/calendar"
                }
            }
        }
    }
}
