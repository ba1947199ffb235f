package work.starlings.android.host

import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulse
import work.starlings.contracts.LobbyRequestResponse

/** Denies [guest] and pulses destructive on success, error otherwise. */
internal suspend fun denyAndPulse(pulse: HapticPulse, host: RoomHost, guest: LobbyRequestResponse) {
    // A successful denial pulses DESTRUCTIVE rather than SUCCESS, once the denial completes.
    pulse.fire(if (host.deny(guest.id).await()) Haptic.DESTRUCTIVE else Haptic.ERROR)
}
