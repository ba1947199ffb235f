package work.starlings.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import work.starlings.contracts.StarlingsMintedBookingProjection

@Composable
private fun Entry(
    session: CallSession,
    account: OwnerAccount,
    sharedLink: String?,
) {
    val context = LocalContext.current
    val prefs = remember { GuestPrefs(context) }
    // Saveable so rotation can't lose the guest's typed identity.
    var raw by rememberSaveable(sharedLink) { mutableStateOf(sharedLink.orEmpty()) }
    var name by rememberSaveable { mutableStateOf(prefs.name) }
    var email by rememberSaveable { mutableStateOf(prefs.email) }
    var permissionExplained by rememberSaveable { mutableStateOf(true) }
    var cameraAllowed by rememberSaveable { mutableStateOf(false) }
    var permissionPrompt by rememberSaveable { mutableStateOf<Int?>(null) }
    var showPrejoin by rememberSaveable { mutableStateOf(false) }
    val parsed = RoomLink.parse(raw)
    // Plain remember: after recreation these start empty and the effect above resolves them again.
    var room by remember { mutableStateOf<PublicRoom?>(null) }
    var roomMissing by remember { mutableStateOf(false) }
    var invite by remember { mutableStateOf<work.starlings.contracts.StarlingsMintedBookingProjection?>(null) }
    var inviteLoading by remember { mutableStateOf(false) }
    var member by remember { mutableStateOf<String?>(null) }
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
        // Each change to the parsed link cancels this effect, so the pause skips resolving links
        // the user is still typing and only a link held for 300 ms reaches the network.
        delay(300)
        val token = memberToken(account)
        // Kept in state so the permission result callback can pass the same token.
        member = token
        // coroutineScope returns only once any coroutines started inside it finish, so room and
        // invite below hold the resolved results.
        coroutineScope {
            enterRoom(session, parsed, member, { room = it }, { roomMissing = it }, { invite = it })
        }
        room?.you?.let { you ->
            val (appliedName, appliedEmail) = BookingInvite.applied(
                name,
                email,
                BookingInvite.Identity(you.name, you.email),
            )
            name = appliedName
            email = appliedEmail
        }
        // The invite identity is applied after the room's, so it starts from the room-adjusted
        // name and email.
        invite?.let(BookingInvite::invitedIdentity)?.let { invited: BookingInvite.Identity ->
            val (appliedName, appliedEmail) = BookingInvite.applied(name, email, invited)
            name = appliedName
            email = appliedEmail
        }
        inviteLoading = false
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            session.startPreview()
        } else {
            cameraAllowed = false
            permissionPrompt = R.string.permission_camera
        }
    }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        GuestEntry.afterRuntimePermissions(
            session = session,
            parsed = parsed,
            grants = grants.mapValues { it.value },
            room = room,
            member = member,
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
        if (showPrejoin && cameraAllowed && granted(context, Manifest.permission.CAMERA)) {
            session.startPreview()
        } else {
            session.stopPreview()
        }
    }
    // The preview effect reacts only to key changes, so leaving composition stops the preview
    // here.
    DisposableEffect(Unit) { onDispose { session.stopPreview() } }
    val guestValid = parsed != null && !roomMissing && GuestEntry.isValid(name, email)
    // If the name, email or link becomes invalid, the entry form shows again even while
    // showPrejoin is true.
    if (showPrejoin && guestValid) {
        Prejoin(
            session = session,
            speaker = permissionExplained,
            cameraAllowed = cameraAllowed,
            permissionPrompt = permissionPrompt,
            onSpeakerChange = { permissionExplained = !permissionExplained; permissionPrompt = null },
            onCamera = {
                permissionPrompt = null
                cameraAllowed = !cameraAllowed
                if (cameraAllowed && !granted(context, Manifest.permission.CAMERA)) {
                    // The preview effect has already run with the permission missing, so the grant
                    // callback starts the preview itself.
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
            onEnter = {
                permissions.launch(
                    buildList {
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
        RoomEntry(
            raw = raw,
            onRaw = { raw = it },
            name = name,
            onName = { name = it },
            email = email,
            onEmail = { email = it },
            hostName = room?.ownerName,
            invalidLink = parsed?.slug.takeIf { roomMissing },
            ready = guestValid,
            account = account,
            internalName = room?.takeIf { it.internal == true }?.you?.name,
            inviteCard = invite?.let { BookingInvite.card(it, System.currentTimeMillis()) },
            inviteLoading = inviteLoading && parsed?.bookingToken != null,
            presence = {
                HostPresenceLine(client = session.api, slug = parsed?.slug)
            },
            onEnter = {
                prefs.name = name
                prefs.email = email
                showPrejoin = true
            },
        )
    }
}
