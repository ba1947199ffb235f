/*
 * Composable screens and helpers for the entry flow: a welcome form for guests and workspace
 * sign-in, a formatter for invitation times, a token lookup for signed-in members, and a pre-join
 * screen for the camera and mic. Welcome keeps its form fields in saveable state and checks them
 * with GuestEntry. It passes the resulting room link to its onJoin callback, either directly or
 * through the app's link handling. Workspace picks run in a coroutine, and their progress and
 * failure are kept in two state holders that feed the busy indicator and the single error line.
 * Prejoin holds no mic or camera state of its own: the flags come in as parameters, taps go out
 * through callbacks, and only the preview track is read from the CallSession.
 */
package work.starlings.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.GatheringDotsView
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import android.text.format.DateFormat
import androidx.compose.ui.platform.LocalConfiguration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.ui.draw.clip
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.MediaButton
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.StarlingsSize
import work.starlings.android.ui.StarlingsSpacing

/**
 * Renders the guest form, the workspace door and the add-workspace sheet. A join happens only
 * through onJoin, once continueAsGuest accepts the three fields.
 */
@Composable
internal fun Welcome(
    account: OwnerAccount,
    onJoin: (room: String) -> Unit,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // GuestPrefs is created once per composition. Its values only seed the saveable fields below,
    // because rememberSaveable runs its initializer only on first composition or when no saved
    // value exists.
    val guestPrefs = remember { GuestPrefs(context) }
    val clipboard = LocalClipboardManager.current
    // The collection is lifecycle-aware; this state decides both whether sign-in is in progress
    // and whether a failed sign-in message is shown.
    val accountState = account.account.collectAsStateWithLifecycle()

    // Name and e-mail start from what the guest entered last time.
    var name by rememberSaveable { mutableStateOf(guestPrefs.name) }
    var email by rememberSaveable { mutableStateOf(guestPrefs.email) }
    // The room always starts empty, but like the other fields it survives configuration changes
    // through rememberSaveable.
    var room by rememberSaveable { mutableStateOf("") }
    // Any edit to a field resets this to null, so a validation message disappears as soon as the
    // guest types.
    var problem by rememberSaveable { mutableStateOf<GuestEntry.Problem?>(null) }

    // The cast throws ClassCastException if the application object is not a StarlingsApp.
    val app = context.applicationContext as StarlingsApp

    val scope = rememberCoroutineScope()

    // Holds the webOrigin of the workspace whose pick is still running, or null when none is
    // running; it is passed to WorkspaceDoor as busyOrigin.
    val workspaceError = remember { mutableStateOf<String?>(null) }

    // Holds the failure from the last pickOnDoor call, with null meaning none. Unlike showAddSheet
    // it uses plain remember, so it is lost on a configuration change.
    val workspaceFailure = remember { mutableStateOf<AddWorkspaceFlow.Failure?>(null) }
    val showAddSheet = rememberSaveable { mutableStateOf(false) }

    // This is an equality test against the SigningIn value, so any other account state counts as
    // not signing in.
    val signingIn = accountState.value == Account.SigningIn

    // Only one message is shown: a guest form problem first, then a failed
    // workspace add, then a failed sign-in.
    val error = problem?.let {
        // The when covers each Problem value. For example, with problem null, no workspace failure
        // and an Account.Failed state, error falls through to that state's message.
        stringResource(
            when (it) {
                GuestEntry.Problem.NAME_MISSING -> R.string.guest_name_missing
                GuestEntry.Problem.EMAIL_INVALID -> R.string.guest_email_invalid
                GuestEntry.Problem.ROOM_INVALID -> R.string.guest_room_invalid
            },
        )
    } ?: workspaceFailure.value?.let { stringResource(AddWorkspaceFlow.message(it)) }
        ?: (accountState.value as? Account.Failed)?.message

    // Everything is saved before onJoin so the next visit starts from it. A room on the active
    // workspace opens by its canonical link; any other link goes to the app's link handling.
    fun continueAsGuest() {
        // Failing input only sets problem: nothing is saved and onJoin is not called. Ready
        // carries the room that the canonical URL is built from.
        when (val outcome = GuestEntry.check(name, email, room)) {
            is GuestEntry.Outcome.Ready -> {
                problem = null
                guestPrefs.save(name, email)
                // The active-workspace test looks at the raw field text, not at outcome.room. The
                // other branch passes the trimmed raw text and hands onJoin on to openLink.
                if (WorkspaceLinks.isActive(room)) {
                    onJoin(GuestEntry.canonicalUrl(Workspaces.active.webOrigin, outcome.room))
                } else {
                    app.openLink(room.trim(), onJoin)
                }
            }
            is GuestEntry.Outcome.Invalid -> problem = outcome.problem
        }
    }

    // The outer column scrolls so the card stays reachable on short screens or when the keyboard
    // is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(56.dp))
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GatheringDotsView(size = 44.dp, color = colors.primary)
            Text(
                stringResource(R.string.welcome_product),
                color = colors.primary,
                fontSize = 32.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                stringResource(R.string.welcome_subtitle),
                style = StarlingsType.callout,
                color = colors.secondary,
                textAlign = TextAlign.Center,
            )
        }
        // The same shape is passed to both background and border so the fill and the outline have
        // matching corners.
        val shape = RoundedCornerShape(StarlingsRadius.card)
        // The card takes the full width up to 520dp and stops growing on wider screens.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .background(colors.panel, shape)
                .border(1.dp, colors.border, shape)
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StarlingsField(
                value = name,
                onValueChange = {
                    name = it
                    problem = null
                },
                label = stringResource(R.string.join_name_field),
                capitalization = KeyboardCapitalization.Words,
            )
            StarlingsField(
                value = email,
                onValueChange = {
                    email = it
                    problem = null
                },
                label = stringResource(R.string.welcome_email),
                keyboardType = KeyboardType.Email,
            )
            Row(
                modifier = Modifier.padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val roomLabel = stringResource(R.string.welcome_room)
                // weight(1f) gives the field whatever row width is left beside the fixed-size
                // paste box.
                StarlingsField(
                    value = room,
                    onValueChange = {
                        room = it
                        problem = null
                    },
                    label = roomLabel,
                    modifier = Modifier.weight(1f),
                )
                // Fills the room field from a link or code on the clipboard.
                val paste = stringResource(R.string.welcome_paste)
                val pasteHint = stringResource(R.string.welcome_paste_hint)
                // The 40 by 48dp box sets the touch area, which is larger than the 20dp icon
                // inside it.
                Box(
                    modifier = Modifier
                        .size(40.dp, 48.dp)
                        .clickable(role = Role.Button) {
                            // Nothing changes when the clipboard has no text or when
                            // GuestEntry.pasted returns null for it; only an accepted value
                            // replaces the room and clears the problem.
                            val pasted = clipboard.getText()?.text?.let { GuestEntry.pasted(it) }
                            if (pasted != null) {
                                room = pasted
                                problem = null
                            }
                        }
                        .clearAndSetSemantics {
                            // clearAndSetSemantics replaces the icon's semantics, so a screen
                            // reader announces this one combined label; the icon itself has a null
                            // description.
                            contentDescription = "$paste. $pasteHint"
                            role = Role.Button
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ContentPaste,
                        contentDescription = null,
                        tint = colors.secondary,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            // Continue is disabled while sign-in is in progress, so a guest join cannot start
            // during it.
            FilledButton(
                stringResource(R.string.join_continue),
                ::continueAsGuest,
                enabled = !signingIn,
            )
            Text(
                stringResource(R.string.welcome_privacy),
                style = StarlingsType.caption,
                color = colors.secondary,
                textAlign = TextAlign.Center,
            )

            Text(
                stringResource(R.string.welcome_or),
                style = StarlingsType.caption.copy(fontWeight = FontWeight.Medium),
                color = colors.secondary,
                modifier = Modifier.padding(vertical = 2.dp),
            )

            // A chosen origin wins; otherwise the account's own origin is shown while signing in.
            val knownHost = workspaceError.value ?: account.workspace.webOrigin.takeIf { signingIn }

            // A pick clears both messages and marks the origin busy before the coroutine starts.
            // When pickOnDoor returns, its failure (null when there is none) is stored before the
            // busy origin is cleared.
            WorkspaceDoor(
                app = app,
                busyOrigin = knownHost,
                onPick = { workspace ->
                    problem = null
                    workspaceFailure.value = null
                    workspaceError.value = workspace.webOrigin
                    scope.launch {
                        workspaceFailure.value = pickOnDoor(app, workspace, context)
                        workspaceError.value = null
                    }
                },
                onEnterAddress = {
                    problem = null
                    workspaceFailure.value = null
                    showAddSheet.value = true
                },
            )
            // The sheet stays shown across configuration changes because showAddSheet is saveable;
            // only onDismiss hides it.
            if (showAddSheet.value) {
                AddWorkspaceSheet(
                    app = app,
                    onDismiss = { showAddSheet.value = false },
                    onSignInCurrent = {
                        // Clear the previous failure before signing in again.
                        account.dismissFailure()
                        account.signIn(context)
                    },
                )
            }

            // The visible text is the bare message, while screen readers hear it wrapped in the
            // welcome_unable string.
            error?.let { ex ->
                val unable = stringResource(R.string.welcome_unable, ex)
                Text(
                    ex,
                    style = StarlingsType.caption,
                    color = colors.danger,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .semantics { contentDescription = unable },
                )
            }
        }
        // The version line sits below the card, outside its border and padding.
        VersionLine(Modifier.padding(top = 14.dp))
        Spacer(Modifier.height(24.dp))
    }
}

/// The readable date and time range of this invitation.
@Composable
internal fun inviteRange(
    startMs: Long,
    endMs: Long?
): String {
    // The first locale of the current configuration sets the date pattern and the language of day
    // and month names.
    val locale = LocalConfiguration.current.locales[0]
    val zone = ZoneId.systemDefault()
    // The date pattern follows the locale's order for weekday, month name and day. Times always
    // use the fixed 24-hour HH:mm pattern.
    val dateFmt = DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "EEEEMMMMd"), locale)
    val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
    // Both instants are shown in the device's default zone. For example, with endMs null the
    // result is invite_day_time built from the date and start time.
    val start = Instant.ofEpochMilli(startMs).atZone(zone)
    val end = endMs?.let { eMs -> Instant.ofEpochMilli(eMs).atZone(zone) }
    return if (end == null) {
        stringResource(R.string.invite_day_time, dateFmt.format(start), timeFmt.format(start))
    } else {
        // Only the end time is formatted, not the end date, so an end on a later day shows only
        // its time.
        stringResource(R.string.invite_range, dateFmt.format(start), timeFmt.format(start), timeFmt.format(end))
    }
}

/// The member's current access token, renewed if needed, or null while signed out.
internal suspend fun memberToken(account: OwnerAccount): String? {
    // Returns null at once unless the account is SignedIn, without touching the session.
    if (account.account.value !is Account.SignedIn) return null
    // Renewal is awaited before credentials are read, so the returned token is the one left after
    // any renewal. A null credentials result gives null.
    account.session.renewIfNeeded()
    return account.session.credentials()?.accessToken
}

// The Prejoin screen shows the camera preview, the mic and camera toggles,
// the flip button and the action buttons before joining a call.
@Composable
internal fun Prejoin(
    session: CallSession,
    micOn: Boolean,
    cameraOn: Boolean,
    errorRes: Int?,
    onMic: () -> Unit,
    onCamera: () -> Unit,
    onSettings: () -> Unit,
    onAsk: () -> Unit,
    onBack: () -> Unit,
) {
    val colours = Starlings.colors
    // The preview track is collected lifecycle-aware, and any change to it recomposes the preview
    // box.
    val previewTrack by session.preview.collectAsStateWithLifecycle()
    // The render room is read directly on each recomposition rather than being collected as state.
    val room = session.previewRenderRoom
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(StarlingsSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.stack),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.prejoin_title),
            color = colours.primary,
            style = StarlingsType.largeTitle,
            modifier = Modifier.fillMaxWidth(),
        )
        // The camera preview, a video surface showing the local track, or a placeholder when off
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 10f)
                .clip(RoundedCornerShape(StarlingsRadius.card))
                .background(
                    colours.elevated,
                    RoundedCornerShape(StarlingsRadius.card),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Video is shown only when the camera is on and both the track and the room exist. The
            // !! is needed because a delegated property does not smart-cast after the null check.
            if (cameraOn && previewTrack != null && room != null) {
                val camera = stringResource(R.string.camera_preview)
                Box(
                    Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = camera },
                ) { Video(room, previewTrack!!) }
            } else {
                // When video is not shown, animated dots stand in for it and carry the camera_off
                // label for accessibility.
                GatheringDotsView(
                    128.dp,
                    colours.secondary,
                    motion = GatheringDots.Motion.DRIFT,
                    label = stringResource(R.string.camera_off),
                )
            }
        }
        // Mic and camera toggles with their device choosers, and the flip button
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(StarlingsSpacing.fields),
            verticalAlignment = Alignment.Top,
        ) {
            // Each toggle takes an equal weighted share of the row. Its device chooser is drawn
            // over the top-end corner of the button.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                MediaButton(
                    if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                    stringResource(if (micOn) R.string.mute else R.string.unmute),
                    onClick = onMic,
                    modifier = Modifier.fillMaxWidth(),
                )
                MicrophoneChooser(session, StarlingsSize.mediaButton, modifier = Modifier.align(Alignment.TopEnd))
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // As with the mic, the label names the action; camera_off is also the label of the
                // placeholder above.
                MediaButton(
                    if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    stringResource(if (cameraOn) R.string.camera_off else R.string.camera_on),
                    onClick = onCamera,
                    modifier = Modifier.fillMaxWidth(),
                )
                CameraChooser(session, StarlingsSize.mediaButton, modifier = Modifier.align(Alignment.TopEnd))
            }
            // Flip calls the session directly rather than going through a callback parameter, and
            // it is enabled whether or not the camera is on.
            MediaButton(
                Icons.Filled.Cameraswitch,
                stringResource(R.string.prejoin_flip),
                onClick = session::flipCamera,
                modifier = Modifier.weight(1f),
            )
        }
        // An error gets an error haptic, a message and a button to open Settings
        HapticWhenSet(Haptic.ERROR, errorRes)
        // The message and the Settings button appear only while errorRes is non-null.
        if (errorRes != null) {
            Text(
                stringResource(errorRes),
                color = colours.danger,
                style = StarlingsType.subheadline,
                modifier = Modifier.fillMaxWidth(),
            )
            BorderedButton(stringResource(R.string.open_settings), onSettings)
        }
        // Asking to join is always available, even while an error is shown.
        FilledButton(stringResource(R.string.entry_ask), onClick = onAsk, icon = Icons.Filled.Videocam)
        PlainButton(stringResource(R.string.back), onBack)
    }
}
