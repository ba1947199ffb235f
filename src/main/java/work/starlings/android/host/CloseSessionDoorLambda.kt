package work.starlings.android.host

import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulse

/** Closes the lobby's session door and pulses success or error. */
internal suspend fun closeDoorAndPulse(pulse: HapticPulse, host: RoomHost) {
    // A false result from closeSessionDoor counts as failure and pulses ERROR.
    pulse.fire(if (host.lobby.closeSessionDoor()) Haptic.SUCCESS else Haptic.ERROR)
}
