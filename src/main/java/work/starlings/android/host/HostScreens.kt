/*
 * Compose screens for the host side of a room session, driven by a RoomHost's state flow and its
 * lobby's state flow. Each composable collects those flows with collectAsStateWithLifecycle and
 * maps phases and flags to UI, so the screens hold almost no state of their own beyond open or
 * expanded flags and typed text. User actions go back to RoomHost or MeetingOwnerApi, and calls
 * that must outlive a closing menu or sheet are launched on host.scope. HostSurface picks between
 * the call content and the waiting room, while HostChrome and the menu item groups add host
 * controls to the call. HostOfferPrompt instead reads the application's hostOffer state and
 * answers through StarlingsApp.
 */
package work.starlings.android.host

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.Account
import androidx.compose.ui.res.pluralStringResource
import java.util.concurrent.CancellationException
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.toast
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.Tile
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.CaptionLabel
import work.starlings.android.ui.CountBadge
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.GatheringDotsView
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticOnChange
import work.starlings.android.ui.HapticPulseEffect
import work.starlings.android.ui.HeaderCircleButton
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsPrimaryButton
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.rememberHapticPulse
import work.starlings.contracts.GuestPresenceRow
import work.starlings.contracts.LobbyRequestResponse
import work.starlings.contracts.PeerWire

/**
 * Six seconds, the same span CompanionNotice waits before it dismisses a fading notice.
 */
private const val NOTICE_MS = 6_000L

// Chooses what to show for each phase of the host session.
@Composable
fun HostSurface(
    host: RoomHost,
    onClose: () -> Unit,
    call: @Composable (onOpen: () -> Unit) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and every emission recomposes this
    // surface with the new phase.
    val hostState by host.state.collectAsStateWithLifecycle()
    val colors = Starlings.colors
    // rememberSaveable keeps the open flag across configuration changes, so rotating the device
    // does not drop the host back to the call.
    var waitingRoomOpen by rememberSaveable { mutableStateOf(false) }
    // Hosting starting gives a success haptic and a failure gives an error haptic; every other
    // phase maps to null.
    HapticOnChange(hostState.phase) { _, phase ->
        when (phase) {
            HostPhase.HOSTING -> Haptic.SUCCESS
            HostPhase.FAILED -> Haptic.ERROR
            else -> null
        }
    }
    // Keyed on phase, so this reruns on each phase change. Leaving HOSTING closes the waiting
    // room, so a later return to HOSTING starts on the call. Reaching ENDED calls onClose once for
    // that change.
    LaunchedEffect(hostState.phase) {
        if (hostState.phase != HostPhase.HOSTING) {
            waitingRoomOpen = false
        }
        if (hostState.phase == HostPhase.ENDED) onClose()
    }
    // Keyed on both the request flag and the phase, so a request raised before hosting begins is
    // acted on as soon as the phase reaches HOSTING. The host is told once the sheet is open.
    val waitingRoomRequested by host.waitingRoomRequested.collectAsStateWithLifecycle()
    LaunchedEffect(waitingRoomRequested, hostState.phase) {
        if (waitingRoomRequested && hostState.phase == HostPhase.HOSTING) {
            waitingRoomOpen = true
            host.waitingRoomShown()
        }
    }

    Box(
        Modifier.fillMaxSize().background(colors.canvas),
        contentAlignment = Alignment.Center,
    ) {
        when (hostState.phase) {
            // The call slot gets a lambda that opens the waiting room, and WaitingRoom's onDone
            // sets the flag back, so the two views swap in place without navigation.
            HostPhase.HOSTING ->
                if (waitingRoomOpen) {
                    WaitingRoom(host) { waitingRoomOpen = false }
                } else {
                    call { waitingRoomOpen = true }
                }
            HostPhase.FAILED ->
                Box(Modifier.padding(20.dp), contentAlignment = Alignment.TopStart) {
                    StarlingsCard {
                        val failedState = hostState
                        Text(
                            stringResource(R.string.host_failed),
                            style = StarlingsType.body,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.primary,
                        )
                        // The detail line and its spacer appear only when the state carries a
                        // failure message; with null only the headline and Close button show.
                        failedState.failure?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, style = StarlingsType.subheadline, color = colors.secondary)
                        }
                        Spacer(Modifier.height(16.dp))
                        StarlingsPrimaryButton(
                            stringResource(R.string.host_close),
                            onClick = onClose,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            // IDLE and STARTING share the opening spinner, so the host sees one continuous wait
            // until HOSTING or FAILED.
            HostPhase.IDLE, HostPhase.STARTING -> Progress(stringResource(R.string.host_opening))
            HostPhase.ENDING -> Progress(stringResource(R.string.host_ending))
            // Nothing is drawn for ENDED because the phase effect above has already called
            // onClose.
            HostPhase.ENDED -> Unit
        }
    }
}

/**
 * Shows a start-failure headline, the optional failure message and a Close button, reading the
 * state through the State wrapper below rather than a delegated property.
 */
@Composable
private fun HostStartFailed(
    onHost: StarlingsPalette,
    state: State<HostState>,
    onClose: () -> Unit,
) {
    Text(stringResource(R.string.host_start_failed), color = onHost.primary, style = StarlingsType.headline)
    surfaceHostState(state).failure?.let { message ->
        Text(message, color = onHost.secondary, style = StarlingsType.subheadline)
    }
    BorderedButton(
        title = stringResource(R.string.host_close),
        onClick = onClose,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/**
 * Reading state.value during composition subscribes the calling composable, so it recomposes when
 * the host state changes.
 */
private fun surfaceHostState(state: State<HostState>): HostState = state.value

private fun surfaceFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSurfaceFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A centred busy indicator with a message under it, used for the transitional phases.
 */
@Composable
private fun Progress(message: String) {
    val colors = Starlings.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GatheringDotsView(
            size = 20.dp,
            color = colors.secondary,
            motion = GatheringDots.Motion.BUSY,
        )
        Text(message, color = colors.secondary, style = StarlingsType.subheadline)
    }
}

/**
 * Room chrome: a lease-lapsed warning and the waiting-room entry with its count badge.
 */
@Composable
fun HostChrome(
    host: RoomHost,
    onOpenWaitingRoom: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both the host state and the lobby state are collected, because the lease warning comes from
    // one and the waiting count from the other.
    val state by host.state.collectAsStateWithLifecycle()
    val lobby by host.lobby.state.collectAsStateWithLifecycle()
    val colors = Starlings.colors
    // A tap haptic fires whenever the lobby's knockCount changes.
    HapticOnChange(Haptic.TAP, lobby.knockCount)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The Icon itself has no description; the label is attached through semantics, so screen
        // readers announce that admitting has stopped.
        if (state.leaseLapsed) {
            val lapsedLabel = stringResource(R.string.host_stopped_admitting)
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = colors.danger,
                modifier = Modifier.size(16.dp).semantics { contentDescription = lapsedLabel },
            )
        }
        // With zero people the plain label is used; otherwise the count is formatted in, so 3
        // waiting gives the counted label with 3.
        val knockCount = lobby.count
        val waitingRoomLabel = if (knockCount == 0) {
            stringResource(R.string.host_waiting_room)
        } else {
            stringResource(R.string.host_waiting_room_count, knockCount)
        }
        Box {
            // The filled icon marks that someone is waiting and the outlined one that nobody is,
            // matching the badge below.
            HeaderCircleButton(
                icon = if (knockCount == 0) Icons.Outlined.PersonAdd else Icons.Filled.PersonAdd,
                contentDescription = waitingRoomLabel,
                onClick = onOpenWaitingRoom,
            )
            // The badge is shifted 4dp right and 4dp up so it overlaps the button's top-right
            // corner; with zero waiting there is no badge.
            if (knockCount > 0) {
                CountBadge(
                    count = knockCount,
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp),
                )
            }
        }
    }
}

/**
 * Shows the companion hint and the host's current notice, if any.
 * Failure and not-taken notices are dismissed on their own after a delay.
 */
@Composable
fun CompanionNotice(
    host: RoomHost,
    modifier: Modifier = Modifier,
) {
    val state by host.state.collectAsStateWithLifecycle()
    val notice = state.notice

    // Keyed on the notice, so a new notice cancels the pending timer and starts a fresh one. A
    // fading notice is dismissed after 6000 ms unless it is replaced first; a non-fading one stays
    // until the host replaces it.
    LaunchedEffect(notice) {
        if (notice != null && notice.fades) {
            delay(6_000)
            host.dismissNotice()
        }
    }

    // The column is skipped entirely when there is neither a companion hint nor a notice, so it
    // adds no padding.
    if (state.isCompanion || notice != null) {
        Column(modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (state.isCompanion) {
                Text(
                    stringResource(R.string.host_companion),
                    color = Starlings.colors.secondary,
                    style = StarlingsType.caption,
                )
            }
            notice?.let {
                // A polite live region lets screen readers announce a new notice without
                // interrupting what they are reading.
                Text(
                    hostNoticeText(it),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (it.isFailure) Starlings.colors.danger else Starlings.colors.secondary,
                    style = StarlingsType.caption,
                )
            }
        }
    }
}

/**
 * Exactly the four failure kinds count as failures and are shown in the danger colour; Asked,
 * NotTaken and AwaitingHandOver do not.
 */
private val HostNotice.isFailure: Boolean
    get() = when (this) {
        is HostNotice.MoveFailed,
        is HostNotice.TakeFailed,
        is HostNotice.HandOverFailed,
        is HostNotice.FilingFailed,
        -> true
        else -> false
    }

/**
 * A notice fades if it is a failure or a NotTaken; Asked and AwaitingHandOver stay on screen.
 */
private val HostNotice.fades: Boolean
    get() = isFailure || this is HostNotice.NotTaken

/**
 * Asked and NotTaken carry a name that is formatted into their string; the other notices map to
 * fixed strings. The when has no else branch, so every notice kind must be listed here.
 */
@Composable
private fun hostNoticeText(notice: HostNotice): String = when (notice) {
    is HostNotice.Asked -> stringResource(R.string.host_asked, notice.name)
    is HostNotice.NotTaken -> stringResource(R.string.host_not_taken, notice.name)
    HostNotice.AwaitingHandOver -> stringResource(R.string.host_awaiting_hand_over)
    HostNotice.MoveFailed -> stringResource(R.string.host_move_failed)
    HostNotice.TakeFailed -> stringResource(R.string.host_take_failed)
    HostNotice.HandOverFailed -> stringResource(R.string.host_hand_over_failed)
    HostNotice.FilingFailed -> stringResource(R.string.host_filing_failed)
}

@Composable
fun HostMenuItems(
    host: RoomHost,
    tiles: List<Tile>,
    onEndForEveryone: () -> Unit,
    close: () -> Unit,
) {
    val state by host.state.collectAsStateWithLifecycle()
    val colors = Starlings.colors
    // Targets are rebuilt only when the tiles list changes, not on every recomposition.
    val remoteTargets = remember(tiles) { HostTargets.from(tiles) }
    var offerOpen by remember { mutableStateOf(false) }
    // Offering the host role needs all three: an active hosting phase, this device holding the
    // host role, and at least one remote target.
    val showOffer = state.phase == HostPhase.HOSTING && state.holdsHost && remoteTargets.isNotEmpty()

    // No host actions available: draw nothing, not even the divider.
    if (!state.offersEndForEveryone && !showOffer && !state.offersTakeHost) return
    HorizontalDivider(color = colors.border)
    // The item closes the menu before ending the meeting, and remember keeps the lambda stable
    // while close and onEndForEveryone stay the same.
    if (state.offersEndForEveryone) {
        DropdownMenuItem(
            text = {
                Text(
                    stringResource(R.string.end_for_everyone),
                    color = colors.danger,
                    style = StarlingsType.body,
                )
            },
            onClick = remember(close, onEndForEveryone) { { close(); onEndForEveryone() } },
            leadingIcon = {
                Icon(Icons.Filled.CallEnd, contentDescription = null, tint = colors.danger)
            },
        )
    }
    // The offer row toggles an inline list instead of opening a submenu; the targets appear under
    // it, indented 52dp to line up past the leading icon.
    if (showOffer) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.offer_host)) },
            onClick = { offerOpen = !offerOpen },
            leadingIcon = { Icon(Icons.Filled.SwapHoriz, contentDescription = null) },
            trailingIcon = {
                Icon(
                    if (offerOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                )
            },
        )
        if (offerOpen) {
            remoteTargets.forEach { target ->
                // Closes the menu first, then offers the host role to the chosen target.
                DropdownMenuItem(
                    text = { Text("${target.name} · ${target.device}", style = StarlingsType.body) },
                    onClick = remember(close, host, target) {
                        {
                            close()
                            host.offerHost(target.identity, target.name)
                        }
                    },
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        start = 52.dp,
                        end = 12.dp,
                    ),
                )
            }
        }
    } else if (state.offersTakeHost) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.take_host)) },
            onClick = remember(close, host) { { close(); host.takeHost() } },
            leadingIcon = { Icon(Icons.Filled.SwapHoriz, contentDescription = null) },
        )
    }
}

/**
 * The host's moderation items: mute, stop the screen share of and remove each other person, and
 * lower every raised hand. Only the seat holder sees them; a refusal shows as a toast.
 */
@Composable
internal fun ModerationItems(host: RoomHost, api: MeetingOwnerApi, tiles: List<Tile>, close: () -> Unit) {
    // Moderation needs a room and a meeting id; without either, the composable returns before
    // drawing any item.
    val state by host.state.collectAsStateWithLifecycle()
    val room = state.room ?: return
    val meetingId = state.meetingId ?: return
    // The host's scope: the menu closes before the request is answered, and its own scope goes with it.
    val scope = host.scope
    // act turns a suspend API call into a click handler. It closes the menu, launches the call on
    // the host scope and rethrows cancellation so a cancelled scope shows no toast. Any other
    // exception becomes a danger toast with the given failure text, or RoomHost.describe(e) when
    // none is given.
    fun act(failure: String? = null, call: suspend () -> Unit): () -> Unit = {
        close()
        scope.launch {
            try {
                call()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(failure ?: RoomHost.describe(e), ToastTone.DANGER)
            }
        }
    }
    // The keys of all tiles, screen shares included, so Moderation.isSharing can look for a share
    // that belongs to a person's key.
    val keys = tiles.map { it.key }
    // Screen-share tiles are skipped, so each person gets one group of items. A moderated person
    // gets mute and remove, plus stop-share only while sharing.
    tiles.filter { !it.screenShare && Moderation.canModerate(state.holdsHost, it.isLocal) }.forEach { tile ->
        DropdownMenuItem(
            text = { Text(stringResource(R.string.host_mute_named, tile.name)) },
            onClick = act { api.mute(room, meetingId, tile.key) },
        )
        if (Moderation.isSharing(tile.key, keys)) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.host_stop_share_named, tile.name)) },
                onClick = act { api.stopScreenShare(room, meetingId, tile.key) },
            )
        }
        DropdownMenuItem(
            text = { Text(stringResource(R.string.host_remove_named, tile.name), color = Starlings.colors.danger) },
            onClick = act { api.remove(room, meetingId, tile.key) },
        )
    }
    // Counts tiles with a raise time; for example, two raised hands give the plural form for 2,
    // with 2 as both the quantity and the argument.
    val hands = tiles.count { it.handRaisedAt != null }
    if (state.holdsHost && hands > 0) {
        DropdownMenuItem(
            text = { Text(pluralStringResource(R.plurals.hands_lower_all, hands, hands)) },
            onClick = act(stringResource(R.string.hands_lower_failed)) { api.lowerAllHands(room, meetingId) },
        )
    }
}

// Dialog that offers a host session and reports its failures.
@Composable
internal fun HostOfferPrompt() {
    // Outside a StarlingsApp application context the prompt draws nothing.
    val app = LocalContext.current.applicationContext as? StarlingsApp ?: return
    val state by app.hostOffer.state.collectAsStateWithLifecycle()
    // The offer dialog is shown only while the account is signed in; a pending offer stays hidden
    // until then.
    val signedIn = app.account.account.collectAsStateWithLifecycle().value is Account.SignedIn
    val context = LocalContext.current

    // Accepting asks for the microphone permission first; its result answers the offer.
    val micLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            app.answerHostOffer(hostRaw = granted)
        }
    val colors = Starlings.colors

    // The offer dialog appears while the state names a sender. Dismissing it or choosing Not now
    // answers false.
    state.from?.takeIf { signedIn }?.let { from ->
        AlertDialog(
            onDismissRequest = { app.answerHostOffer(hostRaw = false) },
            confirmButton = {
                TextButton(onClick = {
                    val granted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) app.answerHostOffer(hostRaw = true)
                    else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                },) {
                    Text(
                        stringResource(R.string.host_take),
                        color = colors.primary,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { app.answerHostOffer(hostRaw = false) },) {
                    Text(
                        stringResource(R.string.host_not_now),
                        color = colors.primary,
                    )
                }
            },
            title = {
                Text(
                    stringResource(R.string.host_offer_from, from.ifBlank { stringResource(R.string.host_someone) }),
                    style = StarlingsType.headline,
                    textAlign = TextAlign.Center,
                )
            },
            containerColor = colors.elevated,
            titleContentColor = colors.primary,
        )
    }
    // The failure dialog is drawn apart from the offer dialog. Both dismissing it and Close call
    // dismissFailure, which removes it once the state's failure clears.
    state.failure?.let { reason ->
        AlertDialog(
            onDismissRequest = app.hostOffer::dismissFailure,
            confirmButton = {
                TextButton(onClick = app.hostOffer::dismissFailure,) {
                    Text(
                        stringResource(R.string.host_close),
                        color = colors.primary,
                    )
                }
            },
            title = {
                Text(
                    reason,
                    style = StarlingsType.headline,
                    textAlign = TextAlign.Center,
                )
            },
            containerColor = colors.elevated,
            titleContentColor = colors.primary,
        )
    }
}

/** The host's exit label: "end" when exiting ends the meeting, otherwise "leave". */
@Composable
fun hostExitLabel(state: HostState): String =
    stringResource(if (state.exitEndsMeeting) R.string.host_end else R.string.host_leave)

@Composable
fun WaitingRoom(host: RoomHost, onDone: () -> Unit) {
    val state by host.lobby.state.collectAsStateWithLifecycle()
    val c = Starlings.colors
    // Calls launched here run on the host's scope, so a decide or retire still finishes if the
    // sheet closes first.
    val scope = host.scope
    // Text the host entered for each waiting request, keyed by request id.
    val yell = remember { mutableStateMapOf<String, String>() }
    // One pulse is fired right away on tap for feedback and also handed to the launched call, so
    // the call can fire it again when it finishes.
    val pulse = rememberHapticPulse()
    HapticPulseEffect(pulse)

    Column(Modifier.fillMaxSize()) {
        SheetHeader(
            title = stringResource(R.string.host_waiting_room),
            done = stringResource(R.string.host_done),
            onDone = onDone,
        )
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // When the lobby is unavailable, its cause is shown as a single row above everything
            // else.
            state.unavailable?.let { cause ->
                ListSection(title = null) {
                    ListRow {
                        Text(cause, color = c.secondary, style = StarlingsType.subheadline)
                    }
                }
            }
            // The door button is disabled while a close is in progress, which stops repeated taps
            // from starting overlapping closes.
            if (state.sessionDoorOpen) {
                BorderedButton(
                    text = stringResource(R.string.host_session_door),
                    onClick = {
                        pulse.fire(Haptic.TAP)
                        scope.launch { closeDoorAndPulse(pulse, host) }
                    },
                    enabled = !state.closingSessionDoor,
                    fullWidth = true,
                )
            }
            // The nobody-waiting row appears only when both lists are empty and there is no
            // unavailable cause; with a cause, the cause row stands alone.
            if (state.waiting.isEmpty() && state.lurking.isEmpty() && state.unavailable == null) {
                ListSection(title = null) { ListRow { Text(stringResource(R.string.host_nobody_waiting), color = c.secondary, style = StarlingsType.body) } }
            }
            if (state.lurking.isNotEmpty()) {
                ListSection(title = stringResource(R.string.host_on_the_page)) {
                    // Every row except the last gets a divider: with three rows, indices 0 and 1
                    // have one and index 2 does not.
                    state.lurking.forEachIndexed { i, row ->
                        LurkerRow(row, i < state.lurking.lastIndex)
                    }
                }
            }
            if (state.waiting.isNotEmpty()) {
                ListSection(title = stringResource(R.string.host_waiting_to_join)) {
                    // Each guest row gets the sender typed for that request id (null when none)
                    // and is marked deciding while its id is in the lobby's deciding set.
                    state.waiting.forEachIndexed { i, request ->
                        GuestRow(
                            request,
                            state.people,
                            yell[request.id],
                            request.id in state.deciding,
                            i < state.waiting.lastIndex,
                            { yell[request.id] = it },
                            {
                                pulse.fire(Haptic.TAP)
                                // The whole map of chosen senders goes with the request to
                                // admitAndPulse.
                                scope.launch { admitAndPulse(pulse, host, request, yell) }
                            },
                            {
                                pulse.fire(Haptic.DESTRUCTIVE)
                                // Declining fires the destructive haptic before the call, setting
                                // it apart from the admit tap.
                                scope.launch { denyAndPulse(pulse, host, request) }
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun GuestRow(
    guest: LobbyRequestResponse,
    people: List<PeerWire>,
    chosen: String?,
    deciding: Boolean,
    divider: Boolean,
    onChoose: (String) -> Unit,
    onAdmit: () -> Unit,
    onDecline: () -> Unit,
) {
    val colors = Starlings.colors
    // A sender picked in this sheet overrides the request's own onBehalfOf.
    val sender = chosen ?: guest.onBehalfOf
    ListRow(divider = divider) {
        Text(guest.name, color = colors.primary, style = StarlingsType.headline)
        if (guest.email.isNotEmpty()) {
            Text(guest.email, color = colors.secondary, style = StarlingsType.caption)
        }
        // recording is nullable, so null counts as not recording and the sender line is skipped.
        if (guest.recording == true) {
            CaptionLabel(
                stringResource(R.string.host_recording),
                Icons.Filled.FiberManualRecord,
                colors.danger,
            )
            // With a known sender a label is shown; without one, the host can pick from the people
            // present; with no people at all, nothing is shown.
            if (sender != null) {
                // Prefer the known person's display name over the raw sender address.
                val label = people
                    .firstOrNull { it.email.equals(sender, ignoreCase = true) }
                    ?.let { displayName(it) }
                    ?: sender
                CaptionLabel(
                    stringResource(R.string.host_for, label),
                    Icons.Outlined.AccountCircle,
                )
            } else if (people.isNotEmpty()) {
                SenderMenu(people, onChoose)
            }
        }
        Row(
            modifier = Modifier.padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Admit is disabled while a decision is pending or when LobbyWatch.canAdmit rejects
            // the request with the current choice; Decline is blocked only while deciding.
            FilledButton(
                stringResource(R.string.host_admit),
                onAdmit,
                enabled = !deciding && LobbyWatch.canAdmit(guest, chosen),
                compact = true,
            )
            BorderedButton(
                stringResource(R.string.host_decline),
                onDecline,
                enabled = !deciding,
                compact = true,
            )
        }
    }
}

/**
 * Shows a tappable caption that opens a dropdown of people, and picking one reports that person's
 * email.
 */
@Composable
private fun SenderMenu(people: List<PeerWire>, onChoose: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    val label = stringResource(R.string.host_choose_sender)
    Box {
        Row(
            modifier = Modifier
                .clickable(role = Role.Button) { expanded = true }
                .clearAndSetSemantics {
                    contentDescription = label
                    role = Role.Button
                }
                .padding(vertical = 4.dp)
        ) {
            CaptionLabel(label, icon = Icons.Outlined.PersonSearch, tint = Starlings.colors.primary)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            people.forEach { person ->
                DropdownMenuItem(
                    text = { Text(displayName(person), style = StarlingsType.body) },
                    onClick = {
                        expanded = false
                        onChoose(person.email)
                    }
                )
            }
        }
    }
}

/**
 * A row for someone present on the join page: their name (or a generic guest label), their city when
 * known, and a note that they are on the join page.
 */
@Composable
private fun LurkerRow(
    row: GuestPresenceRow,
    divider: Boolean
) {
    val colors = Starlings.colors
    // A missing or whitespace-only name falls back to the generic guest label.
    val name  = row.name?.trim()?.takeIf { lurker -> lurker.isNotEmpty() } ?: stringResource(R.string.host_guest)
    // A city that is missing or only whitespace is left out instead of drawn as an empty line.
    val city  = row.city?.trim()?.takeIf { lurker -> lurker.isNotEmpty() }
    ListRow(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        divider  = divider
    ) {
        Text(text = name, color = colors.primary, style = StarlingsType.headline)
        if (city != null) Text(text = city, color = colors.secondary, style = StarlingsType.caption)

        Text(
            text  = stringResource(R.string.host_on_join_page),
            color = colors.secondary,
            style = StarlingsType.caption2
        )
    }
}

/**
 * How a person is named: their trimmed display name when they have one, otherwise their email.
 */
private fun displayName(person: PeerWire): String = person.name?.trim()?.takeIf { it.isNotEmpty() } ?: person.email
