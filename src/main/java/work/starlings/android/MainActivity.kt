/*
 * Hosts the app's only activity and its top-level Compose screens. Intents arriving at launch or
 * later are sorted by route into one of three outcomes: a direct call on the app, a launcher
 * action, or a pending link or in-app path held in two state flows that the composition reads and
 * clears once taken. App then picks what fills the window, in priority order: the meeting filing
 * screen, the hosting surface when this device hosts a room, or a screen for each CallSession
 * state, from idle entry through knocking and waiting to the call and its ended summary. While
 * idle, a pending link opens the guest Entry screen. Entry resolves the link into a room and any
 * booking invite, prefills the guest's identity, and moves to a pre-join step that handles
 * microphone and camera permissions and the camera preview. onCreate routes before setContent, so
 * the first composition already sees a pending link or path, and onResume checks for a callback
 * before draining pending shares.
 */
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
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import work.starlings.android.host.HostOfferPrompt
import work.starlings.android.host.MeetingFilingScreen
import work.starlings.android.host.ModerationItems
import work.starlings.android.host.RoomHost
import work.starlings.android.host.UnfiledMeetingNotifier
import work.starlings.android.share.ShareDrain
import work.starlings.android.support.SupportHost
import work.starlings.android.ui.LocalHorizontalSizeClass
import work.starlings.android.ui.SizeClasses
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToastHost
import work.starlings.android.widgets.LaunchAction
import work.starlings.android.widgets.NextMeetingDoor
import work.starlings.android.widgets.WidgetStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import work.starlings.android.host.ClientMeetingOwnerApi
import work.starlings.android.host.CompanionNotice
import work.starlings.android.host.HostChrome
import work.starlings.android.host.HostMenuItems
import work.starlings.android.host.HostSurface
import work.starlings.android.host.TranscriptShareMenu
import work.starlings.android.host.hostExitLabel
import work.starlings.android.ui.EndForEveryoneDialog
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticOnChange
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.StarlingsType
import androidx.compose.runtime.remember
import work.starlings.android.host.rememberHostStarter
import work.starlings.android.workspace.WorkspaceShell
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.StarlingsCard
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.StarlingsSpacing
import android.Manifest
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import work.starlings.contracts.StarlingsMintedBookingProjection
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.StarlingsField
import androidx.compose.ui.text.font.FontWeight
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.GatheringDotsView
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.unit.Dp
import io.livekit.android.room.track.CameraPosition
import work.starlings.android.ui.DeviceChooser
import work.starlings.android.ui.MenuHeader
import androidx.compose.foundation.shape.CircleShape
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/**
 * The only activity shown here. Each intent is turned by route into one of three things: a direct
 * call on the app, a launcher action, or a pending link or path that the composition picks up.
 */
class MainActivity : ComponentActivity() {
    /**
     * Pending room or workspace link for the composition. App clears it through onLinkTaken once
     * the join frame closes or an ended call is dismissed. Because it is a StateFlow, setting the
     * string it already holds emits nothing new.
     */
    private val incomingLink = MutableStateFlow<String?>(null)

    /** in-app path to open, from a widget, an app link or a launch action */
    private val incomingPath = MutableStateFlow<String?>(null)

    /**
     * Opt-in needed for calculateWindowSizeClass below.
     */
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; the safeDrawingPadding wrappers further down
        // keep controls out from under them.
        enableEdgeToEdge()
        val app = application as StarlingsApp
        // A recreated activity still carries its launch intent, so fresh is false when there is
        // saved state. One-shot actions, such as opening the waiting room or a filing, are then
        // skipped instead of repeated.
        route(intent, fresh = savedInstanceState == null)
        val call = app.call
        setContent {
            // The activity's window size class, reduced to its horizontal part and provided to
            // every descendant through LocalHorizontalSizeClass.
            val sc = calculateWindowSizeClass(this@MainActivity)
            CompositionLocalProvider(LocalHorizontalSizeClass provides SizeClasses.horizontal(sc)) {
                StarlingsTheme {
                Box(
                    Modifier.fillMaxSize().background(Starlings.colors.canvas),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Current account; each change to it rebuilds the keyed block below.
                    val current by app.accounts.collectAsStateWithLifecycle()
                    // key discards the whole subtree, including remembered and saveable state,
                    // when the account changes. Typed links and guest fields therefore do not
                    // carry over from one account to the next.
                    key(current) {
                        // Runs once per account, in this order: announces it, moves a carried-over
                        // workspace link into incomingLink, then refreshes the workspace.
                        LaunchedEffect(current) {
                            announceArrival(app)
                            // pick up a workspace link carried over, if any
                            app.workspaces.takeCarried()?.let { incomingLink.value = it }
                            app.refreshWorkspace()
                        }
                        val link by incomingLink.collectAsStateWithLifecycle()
                        val path by incomingPath.collectAsStateWithLifecycle()
                        // App consumes the pending link and path. The two callbacks null the
                        // flows, so a consumed value is not applied again on later recompositions.
                        App(
                            app,
                            call,
                            current,
                            link,
                            path,
                            onPathTaken = { incomingPath.value = null },
                            onLinkTaken = { incomingLink.value = null },
                        )
                    }
                    // These overlays sit outside key(current), so an account switch does not reset
                    // them. As later children of the Box, they draw above App.
                    LinkOfferDialog(app)
                    HostOfferPrompt()
                    SupportHost(app.accounts.collectAsStateWithLifecycle().value)
                    // a single toast outlet over all content
                    StarlingsToastHost(0, Modifier.safeDrawingPadding())
                }
            }
            }
        }
    }

    /**
     * Intents delivered to the running activity take the default fresh = true, so their one-shot
     * actions run.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        route(intent)
    }

    /**
     * Runs on every return to the foreground, including the first start right after onCreate.
     */
    override fun onResume() {
        super.onResume()
        (application as StarlingsApp).resumedWithoutCallback()
        // pending shares are drained after the callback check
        ShareDrain.drain(application as StarlingsApp)
    }

    /**
     * Tries the intent's forms in a fixed order and stops at the first match: waiting-room flag,
     * unfiled-meeting extra, launcher action, workspace-path extra, then the data URI. A matched
     * form returns even when fresh is false, so a recreated activity neither acts on it nor falls
     * through to a later form.
     */
    private fun route(intent: Intent?, fresh: Boolean = true) {
        // an intent flagged for the waiting room opens it on the current host
        if (intent?.getBooleanExtra("waiting_room", false) == true) {
            // With no active host, the ?. makes this a no-op, and the intent is still consumed by
            // the return.
            if (fresh) (application as StarlingsApp).host.value?.showWaitingRoom()
            return
        }
        // the unfiled-meeting nudge opens that meeting's filing
        intent?.getStringExtra(UnfiledMeetingNotifier.EXTRA_MEETING)?.let { meeting ->
            if (fresh) (application as StarlingsApp).openFiling(intent.getStringExtra(UnfiledMeetingNotifier.EXTRA_ROOM).orEmpty() to meeting)
            // Returns whether or not fresh. A notification without a room extra opens the filing
            // paired with an empty room string.
            return
        }
        // launcher shortcut action first
        LaunchAction.from(intent?.getStringExtra("work.starlings.android.extra.LAUNCH_ACTION"))?.let { if (fresh) perform(it); return }
        // a workspace path handed over as an extra
        intent?.getStringExtra("work.starlings.android.extra.WORKSPACE_PATH")?.let { if (fresh) incomingPath.value = it; return }
        // Two cases fall through to this point: a launcher action name that LaunchAction.from does
        // not recognise (it yields null), and a missing workspace-path extra. Without a data URI
        // there is nothing left to route.
        val data = intent?.dataString ?: return
        val app = application as StarlingsApp
        // callbacks ride the same app link — let the app handle them before the page routes
        if (app.handleCallback(data)) return
        // Three outcomes: a room link, an in-app path, or a URI to ignore.
        when (val route = AppLinks.route(data)) {
            is AppLinks.Route.Link -> if (fresh) {
                // On a fresh intent, openLink decides what to do with the link and hands back any
                // link to show through the callback, which sets incomingLink.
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
        // NEW_QUICK_NOTE only raises the shared pendingQuickNote flag for whichever screen watches
        // it.
        when (action) {
            LaunchAction.NEW_QUICK_NOTE -> LaunchAction.pendingQuickNote.value = true
            LaunchAction.JOIN_NEXT_MEETING -> {
                // Reads the stored agenda for the current account from WidgetStore.
                val agenda = WidgetStore.agenda(this, (application as StarlingsApp).account)
                // NextMeetingDoor.resolve picks a door from the agenda and the current time. Each
                // door goes to a different outlet: a room link to incomingLink, an external URL to
                // an outside viewer, an event to its in-app path, and Calendar to the fixed
                // /calendar path.
                when (val door = NextMeetingDoor.resolve(agenda, System.currentTimeMillis())) {
                    is NextMeetingDoor.Room -> incomingLink.value = door.link
                    is NextMeetingDoor.External -> runCatching {
                        // Any exception from starting the viewer, such as
                        // ActivityNotFoundException when no app can open the URL, is swallowed, so
                        // the action then does nothing.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(door.url)))
                    }
                    is NextMeetingDoor.Event -> incomingPath.value = door.path
                    NextMeetingDoor.Calendar -> incomingPath.value = "/calendar"
                }
            }
        }
    }
}

/**
 * Chooses what fills the window, in priority order: an open meeting filing replaces everything;
 * next, the hosting surface while this device hosts; otherwise a screen for the current CallState.
 */
@Composable
private fun App(app: StarlingsApp, session: CallSession, account: OwnerAccount, incomingLink: String?, incomingPath: String?, onPathTaken: () -> Unit, onLinkTaken: () -> Unit) {
    val state by session.state.collectAsStateWithLifecycle()
    val host by app.host.collectAsStateWithLifecycle()
    // A non-null filing is a (room, meeting id) pair. The early return keeps every other screen
    // from composing while it is open, and closing it calls openFiling(null). The owner API is
    // remembered per account.
    app.filing.collectAsStateWithLifecycle().value?.let { (room, meetingId) ->
        MeetingFilingScreen(room, meetingId, remember(account) { ClientMeetingOwnerApi(account.client) }, account) { app.openFiling(null) }
        return
    }
    // Copied into a local val so the delegated host property can be smart-cast to non-null.
    val hostRoom = host
    if (hostRoom != null) {
        Box(Modifier.safeDrawingPadding()) {
            // HostSurface builds the hosting CallScreen through this lambda, supplying the
            // callback that opens the waiting room; app::clearHost is handed to it as well.
            HostSurface(hostRoom, app::clearHost) { onOpenWaiting ->
                CallScreen(session, hostRoom, onOpenWaiting, account)
            }
        }
    } else {
    // Survives rotation.
    val linkState = rememberSaveable(incomingLink) { mutableStateOf(incomingLink) }
    // rememberSaveable is keyed on incomingLink: a new incoming link replaces whatever is in
    // linkInput, while rotation keeps the current value. Null means no join screen; an empty
    // string means a join screen with an empty field.
    var linkInput by linkState

    // A success buzz when joined; an error or warning buzz when the call ends,
    // unless the user left it themselves.
    HapticOnChange(state) { prev, current ->
        when {
            // Examples. Connecting to InCall gives SUCCESS. InCall to Ended with left set gives
            // nothing. InCall to Ended with failure set gives ERROR. Ended with neither flag gives
            // WARNING. Staying in one state, including Ended to Ended, gives nothing.
            current == CallState.InCall && prev != CallState.InCall -> Haptic.SUCCESS
            current is CallState.Ended && prev !is CallState.Ended ->
                when {
                    current.left -> null
                    current.failure -> Haptic.ERROR
                    else -> Haptic.WARNING
                }
            else -> null
        }
    }

    // Keeps the call surface clear of the system bars and the display cutout.
    Box(Modifier.safeDrawingPadding()) {
    // Each branch is a full screen. Every state except Idle and InCall sits inside JoinFrame,
    // whose close button leaves or resets the call.
    when (val s = state) {
        // Idle gets the link through linkInput. Setting it to null also clears the activity's
        // pending link, so the same link does not come back on the next composition.
        CallState.Idle -> Idle(session, account, linkInput, incomingPath, onPathTaken) { linkInput = it; if (it == null) onLinkTaken() }
        // While connecting, two exits are offered: the frame's close leaves the call, and the
        // screen's own cancel button cancels the join.
        CallState.Connecting -> JoinFrame(session::leave) {
            WaitingRoom(stringResource(R.string.lobby_joining), session::cancelJoining)
        }

        // Knocking and Waiting also show whether the room's host is online, looked up by the
        // session's slug.
        CallState.Knocking -> JoinFrame(session::leave) {
            WaitingRoom(stringResource(R.string.lobby_asking), session::cancelKnock) {
                HostPresenceLine(session.api, session.slug)
            }
        }

        is CallState.Waiting -> JoinFrame(session::leave) {
            WaitingRoom(
                when {
                    // Status line. With more than one person waiting, the plural count form is
                    // used; for example, waitingCount 3 gives the count form with 3. Otherwise the
                    // owner's name form is used when a name is known, so a count of 1 with a name
                    // uses it. Failing both, the plain waiting text is shown.
                    s.waitingCount > 1 -> pluralStringResource(R.plurals.lobby_waiting_count, s.waitingCount, s.waitingCount)
                    s.ownerName != null -> stringResource(R.string.lobby_waiting_for, s.ownerName)
                    else -> stringResource(R.string.lobby_waiting)
                },
                session::cancelWaiting,
            ) {
                HostPresenceLine(session.api, session.slug)
            }
        }
        // The one-argument CallScreen, without host chrome, notice or host menu items.
        CallState.InCall -> CallScreen(session)
        is CallState.Ended -> JoinFrame({
            session.reset()
            linkInput = null
            onLinkTaken()
        }) {
            // EndedScreen writes the link for rejoining straight into linkState.
            EndedScreen(session, s, linkState)
        }

    }
    }
    }
}

/**
 * The call screen while this device hosts: the host's chrome and notice around the call, its menu
 * items, and an exit that asks first when it would end the meeting for others.
 */
@Composable
private fun CallScreen(session: CallSession, host: RoomHost, onOpenWaiting: () -> Unit, account: OwnerAccount) {
    // Host-side state, read for the exit label and for whether leaving ends the meeting.
    val state by host.state.collectAsStateWithLifecycle()
    // Participants are counted from the call tiles, skipping screen-share tiles, so a shared
    // screen does not count as a person in the end confirmation.
    val people = session.ui.collectAsStateWithLifecycle().value.tiles.count { !it.screenShare }
    // The ending that waits for confirmation, if any.
    var confirm by remember { mutableStateOf<(() -> Unit)?>(null) }
    // While true, the meeting filing screen replaces the whole call screen until it is closed.
    var filing by remember { mutableStateOf(false) }
    val api = remember(account) { ClientMeetingOwnerApi(account.client) }
    // Returns early from this composable, so nothing below composes while filing is open.
    if (filing) return MeetingFilingScreen(host, api, account) { filing = false }
    // Leaving asks EndConfirmation.needed, given exitEndsMeeting and the people count. When it
    // returns true, host.end is staged in confirm for the dialog below instead of running at once.
    // The host menu's end-for-everyone is always staged. The filing item closes the menu before
    // switching to the filing screen.
    CallScreen(
        session,
        hostExitLabel(state),
        onLeave = { if (EndConfirmation.needed(state.exitEndsMeeting, people)) confirm = { host.end() } else host.end() },
        chrome = {
            TranscriptShareMenu(host, api)
            HostChrome(host, onOpenWaiting)
        },
        notice = { CompanionNotice(host) },
        menuItems = { tiles, close ->
            DropdownMenuItem(text = { Text(stringResource(R.string.filing_title)) }, onClick = { close(); filing = true })
            ModerationItems(host, api, tiles, close)
            HostMenuItems(host, tiles, { confirm = { host.endForEveryone() } }, close)
        },
    )
    // The dialog stays up while an ending is staged. Confirming clears confirm before running the
    // ending; dismissing only clears it. The value from EndConfirmation.others is used both as the
    // plural quantity and as the number shown.
    confirm?.let { end ->
        val others = EndConfirmation.others(people)
        EndForEveryoneDialog(
            stringResource(R.string.end_confirm_title),
            pluralStringResource(R.plurals.end_confirm_others, others, others),
            stringResource(R.string.end_for_everyone),
            stringResource(R.string.call_cancel),
            onConfirm = { confirm = null; end() },
            onDismiss = { confirm = null },
        )
    }
}

// A title bar with a close button, and the given content filling the rest of the height.
@Composable
private fun JoinFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    val colors = Starlings.colors
    Column(Modifier.fillMaxSize()) {
        // The title and close button share this box: the title is centred, the close button is
        // pulled to the start edge, and the bar is at least 44 dp tall.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Marked as a heading for accessibility services.
            Text(
                stringResource(R.string.join_title),
                style = StarlingsType.headline,
                color = colors.primary,
                modifier = Modifier.semantics { heading() },
            )
            PlainButton(
                stringResource(R.string.close),
                onClose,
                Modifier.align(Alignment.CenterStart),
                colors.primary,
            )
        }
        // weight(1f) gives the content all the height left below the title bar.
        Box(Modifier.weight(1f)) {
            content()
        }
    }
}

private fun readAppState(state: MutableState<String?>): String? = state.value

private fun setAppState(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Clears the link before resetting the session.
 */
private fun resetApp(
    session: CallSession,
    state: MutableState<String?>,
) {
    setAppState(state, null)
    session.reset()
}

/**
 * Callers must pass a CallState.Ended; the cast inside throws for any other state.
 */
@Composable
private fun EndedScreen(
    session: CallSession,
    state: CallState,
    linkState: MutableState<String?>,
) {
    // Both actions write the link before resetting the session. A non-null link keeps Idle on the
    // join frame. Back-to-room therefore reopens Entry with the room's canonical link on the
    // active workspace origin, while join-another always opens Entry with an empty field.
    Ended(
        session = session,
        state = state as CallState.Ended,
        onBackToRoom = {
            // Put the ended call's room link back, or an empty one when the room is unknown.
            val room = state.room
            val link = room?.let { GuestEntry.canonicalUrl(Workspaces.active.webOrigin, RoomLink.Parsed(it, null)) }
            setAppState(linkState, link ?: "")
            session.reset()
        },
        onNewRoom = { setAppState(linkState, ""); session.reset() },
    )
}

// The Idle screen picks between joining a call, the workspace shell and the welcome screen.
@Composable
private fun Idle(
  call: CallSession,
  account: OwnerAccount,
  joinLink: String?,
  incomingPath: String?,
  onPathTaken: () -> Unit,
  onJoinLink: (String?) -> Unit,
) {
  // Only Account.SignedIn counts as signed in; any other account state leads to the welcome screen
  // when there is no link.
  val signedIn = account.account.collectAsStateWithLifecycle().value is Account.SignedIn
  val startHost = rememberHostStarter()
  // Remembered so the start-hosting callback keeps its identity across recompositions while
  // startHost is unchanged.
  val onStartHost: () -> Unit = remember(startHost) { { startHost(null) } }
  // A pending link wins over the signed-in shell: even a signed-in user sees the join frame, whose
  // close passes null to drop the link.
  if (joinLink != null) {
    JoinFrame(remember(onJoinLink) { { onJoinLink(null) } }) {
      Entry(call, account, joinLink)
    }
  } else if (signedIn) {
    // The shell may hand back a link or null.
    WorkspaceShell(
      account,
      remember(onJoinLink) { { link: String? -> onJoinLink(link) } },
      onStartHost,
      incomingPath,
      onPathTaken,
    )
  } else {
    // Welcome only hands back a non-null link.
    Welcome(account, remember(onJoinLink) { { link: String -> onJoinLink(link) } })
  }
}

/**
 * Continues as a guest: validates the inputs and saves the name and e-mail, then opens the room,
 * or the typed link when it isn't on the active workspace.
 */
private fun continueAsGuest(
  prefs: GuestPrefs,
  app: StarlingsApp,
  open: (String) -> Unit,
  name: MutableState<String>,
  email: MutableState<String>,
  workspaceUrl: MutableState<String>,
  problem: MutableState<GuestEntry.Problem?>,
) {
  // GuestEntry.check validates the typed name, e-mail and link together. Invalid records the
  // problem and stops. Ready clears any problem and saves the name and e-mail carried in the
  // outcome.
  when (val outcome = GuestEntry.check(name.value, email.value, workspaceUrl.value)) {
    is GuestEntry.Outcome.Invalid -> problem.value = outcome.problem
    is GuestEntry.Outcome.Ready -> {
      problem.value = null
      prefs.save(outcome.name, outcome.email)
      // A link on the active workspace is replaced in the field by the room's slug and opened as
      // its canonical URL. Any other link is trimmed and passed to openLink together with open.
      if (WorkspaceLinks.isActive(workspaceUrl.value)) {
        workspaceUrl.value = outcome.room.slug
        open(GuestEntry.canonicalUrl(Workspaces.active.webOrigin, outcome.room))
      } else {
        app.openLink(workspaceUrl.value.trim(), open)
      }
    }
  }
}

/** Starts setting up the account flow for the chosen workspace. */
private suspend fun launchWorkspaceSetup(
  app: StarlingsApp,
  workspace: StarlingsWorkspace,
  context: Context,
  addFailure: MutableState<AddWorkspaceFlow.Failure?>,
  workspaceOrigin: MutableState<String>,
) {
  // pickOnDoor returns a failure or null. On failure, the failure is recorded and the workspace's
  // origin is set again.
  pickOnDoor(app, workspace, context)?.let { failure ->
      addFailure.value = failure
      workspaceOrigin.value = workspace.webOrigin
  }
}

/** Clears earlier errors, shows the chosen workspace's origin and starts setting it up. */
private fun onWorkspaceSelected(
  scope: CoroutineScope,
  problem: MutableState<GuestEntry.Problem?>,
  addFailure: MutableState<AddWorkspaceFlow.Failure?>,
  workspaceOrigin: MutableState<String>,
  app: StarlingsApp,
  context: Context,
  workspace: StarlingsWorkspace,
) {
  // Both error slots are cleared and the origin is shown before setup starts, so a result from an
  // earlier attempt does not sit beside the new choice.
  problem.value = null
  addFailure.value = null
  workspaceOrigin.value = workspace.webOrigin
  // Setup runs in the given scope, so it is cancelled along with that scope.
  scope.launch { launchWorkspaceSetup(app, workspace, context, addFailure, workspaceOrigin) }
}

/** The product version and build, followed by the environment name. */
@Composable
internal fun VersionLine(modifier: Modifier = Modifier) {
  // The version name and code are formatted into one string resource, and the environment name is
  // appended after a middle dot.
  Text(
    text = stringResource(R.string.welcome_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString()) +
      " · " + AppEnvironment.name("https://staging.workspace.example"),
    modifier = modifier,
    color = Starlings.colors.secondary,
    style = StarlingsType.caption,
    textAlign = TextAlign.Center,
  )
}

/** The signed-in panel: who we are, and a sign-out. Shows nothing unless signed in. */
@Composable
private fun AccountRow(account: OwnerAccount) {
  val session by account.account.collectAsStateWithLifecycle()
  val palette = Starlings.colors
  // Returns before drawing anything unless the account is SignedIn, so callers may place it
  // unconditionally.
  val who = (session as? Account.SignedIn) ?: return

  StarlingsCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          // Decorative icon with no content description, so screen readers read only the text.
          Icon(
            imageVector = Icons.Filled.HowToReg,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = palette.secondary,
          )
          Text(
            text = stringResource(R.string.signed_in_as, who.name),
            color = palette.secondary,
            style = StarlingsType.body,
          )
        }
        // The 28 dp start padding equals the 20 dp icon plus the 8 dp gap, which lines the e-mail
        // up under the name.
        Text(
          text = who.email,
          modifier = Modifier.padding(start = 28.dp),
          color = palette.secondary,
          style = StarlingsType.caption,
        )
      }
      val signOutLabel = stringResource(R.string.sign_out)
      // Bound reference remembered per account, so the button's onClick stays the same across
      // recompositions.
      val performSignOut = remember(account) { account::signOut }
      BorderedButton(label = signOutLabel, onClick = performSignOut, compact = true)
    }
  }
}

/** Call ended: what happened, with actions to go back to the room, join another one or share the log. */
@Composable
private fun Ended(
    session: CallSession,
    state: CallState.Ended,
    onBackToRoom: () -> Unit,
    onNewRoom: () -> Unit
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // The error look is chosen only when the reason text exactly equals the localized disconnected
    // string. Any other reason gets the check-mark look and the transcript line.
    val isError = state.reason == stringResource(R.string.ended_disconnected)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(StarlingsSpacing.screenCentred),
        verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.stack, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            if (isError) Icons.Filled.Warning else Icons.Filled.CheckCircle,
            null,
            Modifier.size(48.dp),
            tint = colors.secondary
        )
        Text(
            text = stringResource(if (isError) R.string.ended_failed else R.string.ended_title),
            color = colors.primary,
            textAlign = TextAlign.Center,
            style = StarlingsType.largeTitle
        )
        Text(
            state.reason,
            textAlign = TextAlign.Center,
            style = StarlingsType.headline,
            color = colors.secondary
        )
        // The duration, room and transcript lines appear only when the ended state names a room.
        state.room?.let { room ->
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                state.connectedMs?.let { connectedMs ->
                    val duration = EndedFacts.duration(connectedMs)
                    // Shows minutes and seconds when EndedFacts.duration reports at least one
                    // minute, otherwise seconds alone.
                    val text = if (duration.minutes > 0) {
                        stringResource(R.string.duration_minutes, duration.minutes, duration.seconds)
                    } else {
                        stringResource(R.string.duration_seconds, duration.seconds)
                    }
                    Text(
                        stringResource(R.string.ended_lasted, text),
                        style = StarlingsType.subheadline,
                        color = colors.secondary
                    )
                }
                Text(
                    stringResource(R.string.ended_room, room),
                    style = StarlingsType.subheadline,
                    color = colors.secondary
                )
                // The transcript line is left out for the error look.
                if (!isError) {
                    Text(
                        stringResource(R.string.ended_transcript),
                        style = StarlingsType.subheadline,
                        color = colors.secondary
                    )
                }
            }
        }
        // Both actions cap their width at 360 dp so they do not stretch across wide windows.
        FilledButton(
            stringResource(R.string.ended_back_to_room),
            onBackToRoom,
            Modifier.widthIn(max = 360.dp)
        )
        BorderedButton(
            stringResource(R.string.ended_join_another),
            onNewRoom,
            Modifier.widthIn(max = 360.dp)
        )
        // Log sharing is offered only when the session has a log file that exists on disk.
        session.logFile?.takeIf { it.exists() }?.let { file ->
            PlainButton(stringResource(R.string.share_log)) {
                shareLog(context, file)
            }
        }
    }
}

/**
 * Shares the log as JSON through a content URI. FileProvider.getUriForFile needs a provider whose
 * authority is the package name plus .files and whose paths cover the file; otherwise it throws
 * IllegalArgumentException. The read-grant flag lets the chosen app open the URI.
 */
private fun shareLog(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND)
        .setType("application/json")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_log)))
}

/**
 * Guest entry for one link. It resolves the link into a room and any booking invite, prefills the
 * guest's identity from them, and switches between the RoomEntry form and the Prejoin step. The
 * identity fields are saveable; the resolved room data uses plain remember and is fetched again by
 * the effect after recreation.
 */
@Composable
private fun Entry(
    session: CallSession,
    account: OwnerAccount,
    sharedLink: String?,
) {
    val context = LocalContext.current
    // GuestPrefs holds the name and e-mail saved on this device, which seed the fields below.
    val prefs = remember { GuestPrefs(context) }
    // Saveable so rotation can't lose the guest's typed identity.
    var raw by rememberSaveable(sharedLink) { mutableStateOf(sharedLink.orEmpty()) }
    var name by rememberSaveable { mutableStateOf(prefs.name) }
    var email by rememberSaveable { mutableStateOf(prefs.email) }
    // permissionExplained serves as the microphone switch, passed as micOn to Prejoin and to the
    // permission result, and starts on. cameraAllowed is the camera switch and starts off.
    var permissionExplained by rememberSaveable { mutableStateOf(true) }
    var cameraAllowed by rememberSaveable { mutableStateOf(false) }
    // String resource id of the permission message to show, or null for none.
    var permissionPrompt by rememberSaveable { mutableStateOf<Int?>(null) }
    var showPrejoin by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition from the raw text; null when the text is not a room link.
    val parsed = RoomLink.parse(raw)
    var room by remember { mutableStateOf<PublicRoom?>(null) }
    var roomMissing by remember { mutableStateOf(false) }
    var invite by remember { mutableStateOf<work.starlings.contracts.StarlingsMintedBookingProjection?>(null) }
    var inviteLoading by remember { mutableStateOf(false) }
    var member by remember { mutableStateOf<String?>(null) }
    // Restarts whenever parsed changes, cancelling the previous run. The 300 ms delay lets fast
    // typing settle: after three quick keystrokes, only the last parse is looked up.
    LaunchedEffect(parsed) {
        // A new (or cleared) link starts without the previous room's host
        // or the previous booking's card, so reset before resolving.
        room = null
        roomMissing = false
        invite = null
        if (parsed == null) {
            inviteLoading = false
            return@LaunchedEffect
        }
        inviteLoading = true
        delay(300)
        // The member token is fetched per link and kept in member, which the permission result
        // receives.
        val token = memberToken(account)
        member = token
        // coroutineScope suspends until every coroutine that enterRoom starts in it has finished,
        // so room and invite are filled in before the prefill below reads them.
        coroutineScope {
            enterRoom(session, parsed, member, { room = it }, { roomMissing = it }, { invite = it })
        }
        // The room's identity for the guest is applied first, then the invite's. Each is merged by
        // BookingInvite.applied against the current fields, so the invite is applied on top of any
        // room prefill.
        room?.you?.let { you ->
            val (appliedName, appliedEmail) = BookingInvite.applied(
                name,
                email,
                BookingInvite.Identity(you.name, you.email),
            )
            name = appliedName
            email = appliedEmail
        }
        invite?.let(BookingInvite::invitedIdentity)?.let { invited: BookingInvite.Identity ->
            val (appliedName, appliedEmail) = BookingInvite.applied(name, email, invited)
            name = appliedName
            email = appliedEmail
        }
        // Cleared only after the lookups finish. A run cancelled by a new link leaves it set, and
        // the next run sets it again.
        inviteLoading = false
    }
    // Single-permission launcher used when the camera is switched on. A grant starts the preview
    // at once; a refusal switches the camera back off and shows the camera message.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            session.startPreview()
        } else {
            cameraAllowed = false
            permissionPrompt = R.string.permission_camera
        }
    }
    // Multi-permission launcher used before joining. The grants are copied into a plain map and
    // passed, with the current switches and identity, to GuestEntry.afterRuntimePermissions, which
    // updates this screen through the setters.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        GuestEntry.afterRuntimePermissions(
            session = session,
            parsed = parsed,
            grants = grants.mapValues { it.value },
            room = room,
            member = member,
            micOn = permissionExplained,
            cameraOn = cameraAllowed,
            name = name,
            email = email,
            permissionExplained = { permissionExplained = it },
            permissionPrompt = { permissionPrompt = it },
            cameraAllowed = { cameraAllowed = it },
            remember = { nextName, nextEmail ->
                name = nextName
                email = nextEmail
            },
        )
    }
    // Preview runs only on the pre-join screen with the camera on and permitted.
    LaunchedEffect(cameraAllowed, showPrejoin) {
        // Rechecks the actual camera permission each time the switch or the step changes, not only
        // the switch state.
        if (showPrejoin && cameraAllowed && permissionGranted(context, Manifest.permission.CAMERA)) {
            session.startPreview()
        } else {
            session.stopPreview()
        }
    }
    // Stops the preview when Entry leaves the composition, whatever state the switches are in.
    DisposableEffect(Unit) { onDispose { session.stopPreview() } }
    // Ready to continue only with all three: a parsed link, no missing-room report, and a name and
    // e-mail that GuestEntry.isValid accepts.
    val guestValid = parsed != null && !roomMissing && GuestEntry.isValid(name, email)
    // If the inputs stop being valid during the pre-join step, the form comes back while
    // showPrejoin stays set.
    if (showPrejoin && guestValid) {
        // Toggling the mic or camera clears any permission message. Turning the camera on without
        // permission asks for it. Back turns the camera off and leaves the pre-join step. Settings
        // opens this app's system details page.
        Prejoin(
            session = session,
            micOn = permissionExplained,
            cameraOn = cameraAllowed,
            errorRes = permissionPrompt,
            onMic = { permissionExplained = !permissionExplained; permissionPrompt = null },
            onCamera = {
                permissionPrompt = null
                cameraAllowed = !cameraAllowed
                if (cameraAllowed && !permissionGranted(context, Manifest.permission.CAMERA)) {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
            },
            onSettings = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ),
                )
            },
            onAsk = {
                permissions.launch(
                    buildList {
                        // All four permissions are requested together, whatever the switches.
                        add(Manifest.permission.RECORD_AUDIO)
                        add(Manifest.permission.CAMERA)
                        add(Manifest.permission.BLUETOOTH_CONNECT)
                        add(Manifest.permission.POST_NOTIFICATIONS)
                    }.toTypedArray(),
                )
            },
            onBack = { cameraAllowed = false; showPrejoin = false },
        )
    } else {
        // missingSlug is set only when the room is reported missing, and internalName only for a
        // room flagged internal that names the guest. The invite card is built against the current
        // time. The loading row shows only while a link with a booking token is being resolved.
        // Continue saves the identity before moving on.
        RoomEntry(
            link = raw,
            onLink = { raw = it },
            name = name,
            onName = { name = it },
            email = email,
            onEmail = { email = it },
            ownerName = room?.ownerName,
            missingSlug = parsed?.slug.takeIf { roomMissing },
            ready = guestValid,
            account = account,
            internalName = room?.takeIf { it.internal == true }?.you?.name,
            invite = invite?.let { BookingInvite.card(it, System.currentTimeMillis()) },
            inviteLoading = inviteLoading && parsed?.bookingToken != null,
            presence = {
                HostPresenceLine(api = session.api, slug = parsed?.slug)
            },
            onContinue = {
                prefs.save(name, email)
                showPrejoin = true
            },
        )
    }
}

/**
 * True only when the permission is currently granted to this app.
 */
private fun permissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Result of the multiple-permission request. Only the permissions the guest switched on are
 * checked; if none of them was denied, the guest joins the room.
 */
private fun onPermissionsResult(
    link: RoomLink.Parsed?,
    session: CallSession,
    micOn: MutableState<Boolean>,
    camOn: MutableState<Boolean>,
    permissionError: MutableState<Int?>,
    guestName: MutableState<String>,
    guestEmail: MutableState<String>,
    roomName: MutableState<PublicRoom?>,
    joinPresentedEmail: MutableState<String>,
    results: Map<String, Boolean>,
) {
    // A permission counts as denied only if its switch is on and its result is not true; a missing
    // key counts as denied. Example: mic on, camera off, RECORD_AUDIO true, CAMERA false gives no
    // error and joins.
    val deniedMic = micOn.value && results[Manifest.permission.RECORD_AUDIO] != true
    val deniedCam = camOn.value && results[Manifest.permission.CAMERA] != true
    // When both are denied, the microphone message wins.
    permissionError.value = when {
        deniedMic -> R.string.permission_mic
        deniedCam -> R.string.permission_camera
        else -> null
    }
    // No join while a message is set, or without a parsed link.
    if (permissionError.value != null || link == null) return
    // Joins with the normalized name and e-mail, both switches, the room owner's name when known,
    // and joinPresentedEmail.
    session.join(
        link,
        GuestEntry.normalizedName(guestName.value),
        GuestEntry.normalizedEmail(guestEmail.value),
        micOn.value,
        camOn.value,
        roomName.value?.ownerName,
        joinPresentedEmail.value,
    )
}

/** Saves the guest's name and email on this device. */
private fun onSaved(
    guestPrefs: GuestPrefs,
    guestName: MutableState<String>,
    guestEmail: MutableState<String>,
    guestSavedOnThisDevice: MutableState<Boolean>,
) {
    // Saves whatever the two fields hold, then marks the guest as saved on this device.
    guestPrefs.save(guestName.value, guestEmail.value)
    guestSavedOnThisDevice.value = true
}

/** Toggles the camera and asks for the camera permission when it is switched on without it. */
private fun onCameraRequest(
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionError: MutableState<Int?>,
    camOn: MutableState<Boolean>,
    context: Context,
) {
    // Same order as the inline camera toggle in Entry: clear the message, flip the switch, then
    // ask only when turning it on without the permission.
    permissionError.value = null
    camOn.value = !camOn.value
    if (camOn.value && !permissionGranted(context, Manifest.permission.CAMERA)) {
        cameraLauncher.launch(Manifest.permission.CAMERA)
    }
}

// Entry to a room: the meeting link, and the visitor's name and email unless
// [internalName] is already known, in which case it is shown instead.
@Composable
private fun RoomEntry(
    link: String,
    onLink: (String) -> Unit,
    name: String,
    onName: (String) -> Unit,
    email: String,
    onEmail: (String) -> Unit,
    ownerName: String?,
    missingSlug: String?,
    ready: Boolean,
    account: OwnerAccount?,
    internalName: String? = null,
    invite: BookingInvite.Card? = null,
    inviteLoading: Boolean = false,
    presence: @Composable () -> Unit = {},
    onContinue: () -> Unit,
) {
    val c = Starlings.colors

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(StarlingsSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.section),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.titleGap)) {
            Text(
                stringResource(R.string.join_room_title),
                color = c.primary,
                style = StarlingsType.largeTitle,
            )
            // The subtitle names the room's owner when known, else shows a generic hint.
            Text(
                ownerName?.let { stringResource(R.string.entry_owner_room, it) }
                    ?: stringResource(R.string.join_room_hint),
                color = c.secondary,
                style = StarlingsType.body,
            )
            // Slot for the host-presence line under the subtitle.
            presence()
        }

        Column(verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.fields)) {
            // Link field with the URI keyboard; each edit goes to the caller through onLink.
            StarlingsField(
                link,
                onLink,
                label = stringResource(R.string.join_room_field),
                placeholder = stringResource(R.string.entry_link),
                keyboardType = KeyboardType.Uri,
            )
            // Haptic feedback when a missing room is reported.
            HapticWhenSet(Haptic.ERROR, missingSlug)
            // The missing-room message quotes the slug that was not found.
            if (missingSlug != null) {
                Text(
                    stringResource(R.string.entry_no_room, missingSlug),
                    color = c.danger,
                    style = StarlingsType.subheadline,
                )
            }
            if (internalName != null) {
                // Already signed in: the name is known, so no name or email fields.
                StarlingsCard {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.HowToReg,
                            null,
                            Modifier.size(20.dp),
                            tint = c.secondary,
                        )
                        Text(
                            stringResource(R.string.signed_in_as, internalName),
                            color = c.secondary,
                            style = StarlingsType.body,
                        )
                    }
                }
            } else {
            // The name field capitalises each word.
            StarlingsField(
                name,
                onName,
                label = stringResource(R.string.join_name_field),
                placeholder = stringResource(R.string.entry_name),
                capitalization = KeyboardCapitalization.Words,
            )
            StarlingsField(
                email,
                onEmail,
                label = stringResource(R.string.join_email_field),
                placeholder = stringResource(R.string.entry_email),
                keyboardType = KeyboardType.Email,
            )
            }
        }

        // Context of a booking invite, if any.
        InviteContext(invite, inviteLoading)

        // Continue is enabled only when the caller reports the inputs ready.
        FilledButton(
            stringResource(R.string.join_continue),
            onClick = onContinue,
            enabled = ready,
            trailingIcon = Icons.AutoMirrored.Filled.ArrowForward,
        )

        // The account panel appears only for a non-null account, and AccountRow itself draws
        // nothing unless signed in.
        if (account != null) AccountRow(account)
    }
}

// Draws the invite card in its loading, expired and scheduled states.
@Composable
private fun InviteContext(invite: BookingInvite.Card?, loading: Boolean) {
    val c = Starlings.colors
    // Loading takes precedence: the spinner row shows and the card is skipped, even if one is
    // available.
    if (loading) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            GatheringDotsView(diameter = 20.dp, color = c.secondary, motion = GatheringDots.Motion.MURMURATION)
            Text(stringResource(R.string.invite_loading), color = c.secondary, style = StarlingsType.body)
        }
        return
    }
    when (invite) {
        // No invite: draw nothing.
        null -> Unit
        BookingInvite.Card.Expired -> StarlingsCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.invite_expired), color = c.primary, style = StarlingsType.headline)
                Text(stringResource(R.string.invite_still_ask), color = c.secondary, style = StarlingsType.body)
            }
        }
        is BookingInvite.Card.Scheduled -> StarlingsCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each part of a scheduled invite is optional: the title; the time range, shown
                // only with a start, where the end may be missing; and the subject, cut to three
                // lines.
                invite.title?.let {
                    Text(it, color = c.primary, style = StarlingsType.headline)
                }
                invite.startsAtMs?.let { start ->
                    Text(inviteRange(start, invite.endsAtMs), color = c.primary, style = StarlingsType.subheadline.copy(fontWeight = FontWeight.Medium))
                }
                invite.subject?.let {
                    Text(it, color = c.secondary, style = StarlingsType.subheadline, maxLines = 3)
                }
            }
        }
    }
}

@Composable
fun MicrophoneChooser(call: CallSession, height: Dp, modifier: Modifier = Modifier) {
    // UI state is read inside the menu content, so the list reflects the devices at the time the
    // menu is drawn.
    val state = call.ui.collectAsStateWithLifecycle()
    val label = stringResource(R.string.entry_microphone)
    DeviceChooser(stringResource(R.string.device_options, label), height, modifier) { close ->
        val current = state.value.audioDevices
        // With no devices, show a single disabled entry instead of the list.
        if (current.isEmpty()) DropdownMenuItem(
            text = { Text(stringResource(R.string.no_audio_devices), style = StarlingsType.body) },
            onClick = close,
            enabled = false,
        )
        else {
            MenuHeader(label)
            for (device in state.value.audioDevices) {
                // Each item's click is remembered per call, device and close; it selects that
                // device, then closes the menu.
                val select = remember(call, device, close) {
                    { call.selectAudio(device); close() }
                }
                // The check mark goes on the device equal to the session's current audio device.
                DropdownMenuItem(
                    text = { Text(device.name, style = StarlingsType.body) },
                    onClick = select,
                    trailingIcon = {
                        if (device == state.value.audioDevice) Icon(Icons.Filled.Check, null)
                    },
                )
            }
        }
    }
}

@Composable
fun CameraChooser(call: CallSession, height: Dp, modifier: Modifier = Modifier) {
    val camera = call.cameraPosition.collectAsStateWithLifecycle()
    val label = stringResource(R.string.entry_camera)
    DeviceChooser(stringResource(R.string.device_options, label), height, modifier) { close ->
        MenuHeader(label)
        // Two fixed entries, front and back camera, each paired with its label resource. The check
        // mark goes on the position matching the session's current camera position.
        for ((position, text) in listOf(CameraPosition.FRONT to R.string.device_front_camera,
            CameraPosition.BACK to R.string.device_back_camera)) {
            val select = remember(call, position, close) {
                { call.selectCamera(position); close() }
            }
            DropdownMenuItem(
                text = { Text(stringResource(text), style = StarlingsType.body) },
                onClick = select,
                trailingIcon = {
                    if (position == camera.value) Icon(Icons.Filled.Check, null)
                },
            )
        }
    }
}

// Shows whether the host of a lobby is online, with the host's name when one
// is known.
@Composable
private fun HostPresenceLine(api: LobbyApi, slug: String?) {
    val c = Starlings.colors
    // Null until answered.
    var room by remember(slug) { mutableStateOf<PublicRoom?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on slug: a different slug gets a fresh null room and a new lookup loop, and a null
    // slug shows nothing.
    LaunchedEffect(slug) {
        if (slug == null) return@LaunchedEffect
        // Refetches each time the lifecycle reaches STARTED, so returning to the screen refreshes
        // presence; the request is cancelled when the lifecycle drops below STARTED. A failed lookup
        // (the server unreachable) clears the line, as keepHostPresence does.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            room = runCatching { api.room(slug) }.getOrNull()
        }
    }
    // Nothing is shown until the room reports whether its host is present.
    val online = room?.hostPresent ?: return
    // Blank owner names count as unknown.
    val name = room?.ownerName?.takeIf { it.isNotBlank() }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 8 dp dot, accent when the host is present and secondary otherwise.
        Box(
            Modifier
                .size(8.dp)
                .background(if (online) c.accent else c.secondary, CircleShape)
        )
        // Four texts from presence and name: present with a name, present, away with a name, away.
        Text(
            when {
                online && name != null -> stringResource(R.string.host_online_named, name)
                online -> stringResource(R.string.host_online)
                name != null -> stringResource(R.string.host_away_named, name)
                else -> stringResource(R.string.host_away)
            },
            color = if (online) c.primary else c.secondary,
            style = StarlingsType.body
        )
    }
}

/**
 * Lobby screen shared by connecting, knocking and waiting: moving dots, a title, the status line,
 * an optional presence slot and a cancel button.
 */
@Composable
private fun WaitingRoom(status: String, onCancel: () -> Unit, presence: @Composable () -> Unit = {}) {
    val colors = Starlings.colors
    Column(
        modifier = Modifier.fillMaxSize().padding(StarlingsSpacing.screenCentred),
        verticalArrangement = Arrangement.spacedBy(
            StarlingsSpacing.section,
            Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Reserves 96 dp of space for the 64 dp dots.
        Box(
            modifier = Modifier.size(96.dp),
            contentAlignment = Alignment.Center,
        ) {
            GatheringDotsView(diameter = 64.dp, color = colors.secondary, motion = GatheringDots.Motion.MURMURATION)
        }
        Text(
            stringResource(R.string.waiting_room),
            color = colors.primary,
            style = StarlingsType.largeTitle,
        )
        Text(
            status,
            color = colors.secondary,
            textAlign = TextAlign.Center,
            style = StarlingsType.body,
        )
        presence()
        // The cancel button's width is capped at 320 dp.
        BorderedButton(
            text = stringResource(R.string.cancel_request),
            onClick = onCancel,
            modifier = Modifier.widthIn(max = 320.dp),
        )
    }
}
