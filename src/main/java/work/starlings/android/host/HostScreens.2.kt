package work.starlings.android.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.CountBadge
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.GatheringDotsView
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticOnChange
import work.starlings.android.ui.HeaderCircleButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType

@Composable
private fun HostStartFailed(
    onHost: StarlingsPalette,
    state: State<HostState>,
    onClose: () -> Unit,
) {
    // Emits no container of its own, so the caller's layout arranges the headline, optional reason
    // and close button.
    Text(stringResource(R.string.host_start_failed), color = onHost.primary, style = StarlingsType.headline)
    // A null failure leaves out the reason line and keeps the headline and button.
    surfaceHostState(state).failure?.let { message ->
        Text(message, color = onHost.secondary, style = StarlingsType.subheadline)
    }
    BorderedButton(
        title = stringResource(R.string.host_close),
        onClick = onClose,
        modifier = Modifier.padding(top = 6.dp),
    )
}

private fun surfaceFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSurfaceFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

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
    // Both flows stop being collected while the lifecycle is below STARTED and resume with the
    // latest value.
    val state by host.state.collectAsStateWithLifecycle()
    val lobby by host.lobby.state.collectAsStateWithLifecycle()
    val colors = Starlings.colors
    // Plays a tap haptic whenever the lobby's knockCount changes.
    HapticOnChange(Haptic.TAP, lobby.knockCount)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (state.leaseLapsed) {
            // Resolved here because stringResource is composable and the semantics block is not.
            // The icon passes null so this label is its only description.
            val laps = stringResource(R.string.host_stopped_admitting)
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = colors.danger,
                modifier = Modifier.size(16.dp).semantics { contentDescription = laps },
            )
        }
        val knockCount = lobby.count
        // Zero uses the plain label; otherwise the count is formatted into it, e.g. 3 gives the
        // count variant with 3.
        val waitingRoomLabel = if (knockCount == 0) {
            stringResource(R.string.host_waiting_room)
        } else {
            stringResource(R.string.host_waiting_room_count, knockCount)
        }
        // The Box lets the badge overlay the button's top-end corner.
        Box {
            HeaderCircleButton(
                icon = if (knockCount == 0) Icons.Outlined.PersonAdd else Icons.Filled.PersonAdd,
                contentDescription = waitingRoomLabel,
                onClick = onOpenWaitingRoom,
            )
            // The badge appears only when someone is waiting. The offset pushes it 4dp right and
            // 4dp up, past the corner.
            if (knockCount > 0) {
                CountBadge(
                    count = knockCount,
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp),
                )
            }
        }
    }
}
