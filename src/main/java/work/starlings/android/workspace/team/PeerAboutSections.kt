package work.starlings.android.workspace.team

import java.time.ZoneId

import kotlinx.coroutines.delay

import work.starlings.contracts.PeerWire

// Loads the peer's work once, then keeps refreshing their day schedule and work every 30 seconds.
private suspend fun refreshPeerDetails(details: PeerDetails, store: TeamStore, peer: PeerWire) {
    details.loadWork(store, peer.email)
    // This loops until the calling coroutine is cancelled; delay is where cancellation takes
    // effect.
    while (true) {
        details.loadDay(store, peer.email, ZoneId.systemDefault())
        delay(30_000)
        details.loadWork(store, peer.email)
    }
}

// Reloads the peer's work for the between-us section.
private suspend fun loadBetweenUsWork(details: PeerDetails, store: TeamStore, peer: PeerWire) {
    details.loadWork(store, peer.email)
}
