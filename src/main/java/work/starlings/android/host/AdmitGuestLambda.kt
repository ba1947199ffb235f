package work.starlings.android.host

import androidx.compose.runtime.snapshots.SnapshotStateMap
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulse
import work.starlings.contracts.LobbyRequestResponse

/** Admits [guest] with its sender, if any, and pulses success or error. */
internal suspend fun admitAndPulse(
    pulse: HapticPulse,
    host: RoomHost,
    guest: LobbyRequestResponse,
    senders: SnapshotStateMap<String, String>,
) {
    // A guest with no sender entry is admitted with null. The pulse fires only after admission
    // completes.
    pulse.fire(if (host.admit(guest.id, senders[guest.id]).await()) Haptic.SUCCESS else Haptic.ERROR)
}
