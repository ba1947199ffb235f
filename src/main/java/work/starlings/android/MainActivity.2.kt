package work.starlings.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.host.HostSurface
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticOnChange

@Composable
private fun App(app: StarlingsApp, session: CallSession, account: OwnerAccount, incomingLink: String?, incomingPath: String?, onPathTaken: () -> Unit) {
    val state by session.state.collectAsStateWithLifecycle()
    val host by app.host.collectAsStateWithLifecycle()
    // Copied into a plain local because a delegated property can't be smart cast; the null check
    // then lets hostRoom be used as non-null.
    val hostRoom = host
    if (hostRoom != null) {
        Box(Modifier.safeDrawingPadding()) {
            // While hosting, the state-driven screens and the join/end haptics below never run.
            HostSurface(hostRoom, app::clearHost) { onOpenWaiting ->
                CallScreen(session, hostRoom, onOpenWaiting, account)
            }
        }
    } else {
    // Survives rotation.
    var linkInput by rememberSaveable(incomingLink) { mutableStateOf(incomingLink) }

    // A success buzz when joined; an error or warning buzz when the call ends,
    // unless the user left it themselves.
    HapticOnChange(state) { prev, current ->
        when {
            // Compared with prev so the buzz fires once on entering the state, not on every
            // recomposition.
            current == CallState.InCall && prev != CallState.InCall -> Haptic.SUCCESS
            current is CallState.Ended && prev !is CallState.Ended ->
                when {
                    // Checked before failure, so a call the user left gives no buzz even when it
                    // also failed.
                    current.left -> null
                    current.failure -> Haptic.ERROR
                    else -> Haptic.WARNING
                }
            else -> null
        }
    }

    // Keeps the call surface clear of the system bars and the display cutout.
    Box(Modifier.safeDrawingPadding()) {
    when (val s = state) {
        CallState.Idle -> Idle(session, account, linkInput, incomingPath, onPathTaken) { linkInput = it }
        CallState.Connecting -> JoinFrame(session::leave) {
            WaitingRoom(stringResource(R.string.lobby_joining), session::cancelJoining)
        }

        CallState.Knocking -> JoinFrame(session::leave) {
            WaitingRoom(stringResource(R.string.lobby_asking), session::cancelKnock) {
                HostPresenceLine(session.api, session.slug)
            }
        }

        is CallState.Waiting -> JoinFrame(session::leave) {
            WaitingRoom(
                when {
                    // The count text is used only above one; a single waiter falls back to the
                    // owner name or generic text.
                    s.waitingCount > 1 -> pluralStringResource(R.plurals.lobby_waiting_count, s.waitingCount, s.waitingCount)
                    s.ownerName != null -> stringResource(R.string.lobby_waiting_for, s.ownerName)
                    else -> stringResource(R.string.lobby_waiting)
                },
                session::cancelWaiting,
            ) {
                HostPresenceLine(session.api, session.slug)
            }
        }
        CallState.InCall -> CallScreen(session)
        is CallState.Ended -> JoinFrame({
            session.leave()
            // Cleared so the Idle screen doesn't come back prefilled with the ended call's link.
            linkInput = null
        }) {
            EndedScreen(session, s, linkInput)
        }

    }
    }
    }
}
