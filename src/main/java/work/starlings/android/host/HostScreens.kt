package work.starlings.android.host

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.R
import work.starlings.android.ui.HapticOnChange
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsPrimaryButton
import work.starlings.android.ui.StarlingsTypography

private const val NOTICE_MS = 6_000L

// Chooses what to show for each phase of the host session.
@Composable
fun HostSurface(
    host: RoomHost,
    onClose: () -> Unit,
    call: @Composable (onOpen: () -> Unit) -> Unit,
) {
    val hostState by host.state.collectAsStateWithLifecycle()
    val colors = Starlings.colors
    // Saveable, so an open waiting room stays open across configuration changes while hosting.
    var waitingRoomOpen by rememberSaveable { mutableStateOf(false) }
    HapticOnChange(hostState.phase) { _, phase ->
        when (phase) {
            HostPhase.HOSTING -> Haptic.SUCCESS
            HostPhase.FAILED -> Haptic.ERROR
            else -> null
        }
    }
    // Leaving HOSTING always closes the waiting room, so a later return to HOSTING starts on the
    // call view. ENDED also hands control back through onClose.
    LaunchedEffect(hostState.phase) {
        if (hostState.phase != HostPhase.HOSTING) {
            waitingRoomOpen = false
        }
        if (hostState.phase == HostPhase.ENDED) onClose()
    }
    val waitingRoomRequested by host.waitingRoomRequested.collectAsStateWithLifecycle()
    // Keyed on phase as well, so a request made before hosting begins stays pending and opens the
    // waiting room once the phase reaches HOSTING. waitingRoomShown is called only after the room
    // is actually opened.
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
            HostPhase.HOSTING ->
                if (waitingRoomOpen) {
                    WaitingRoom(host) { waitingRoomOpen = false }
                } else {
                    // The call view can open the waiting room directly, without a request from the
                    // host.
                    call { waitingRoomOpen = true }
                }
            HostPhase.FAILED ->
                Box(Modifier.padding(20.dp), contentAlignment = Alignment.TopStart) {
                    StarlingsCard {
                        val failedState = hostState
                        Text(
                            stringResource(R.string.host_failed),
                            style = StarlingsTypography.roundedBody,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.inkStrong,
                        )
                        failedState.message?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, style = StarlingsTypography.roundedChip, color = colors.inkMuted)
                        }
                        Spacer(Modifier.height(16.dp))
                        StarlingsPrimaryButton(
                            stringResource(R.string.host_close),
                            onClick = onClose,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            HostPhase.IDLE, HostPhase.STARTING -> Progress(stringResource(R.string.host_opening))
            HostPhase.ENDING -> Progress(stringResource(R.string.host_ending))
            // Nothing is drawn here because the effect keyed on phase already calls onClose.
            HostPhase.ENDED -> Unit
        }
    }
}
