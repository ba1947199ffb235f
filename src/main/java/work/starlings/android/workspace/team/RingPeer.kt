package work.starlings.android.workspace.team

import work.starlings.contracts.PeerWire

/** Rings the given peer. */
internal suspend fun ringPeer(
    store: TeamStore,
    wire: PeerWire,
) = store.ring(wire)
