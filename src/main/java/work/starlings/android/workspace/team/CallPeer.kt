package work.starlings.android.workspace.team

import work.starlings.contracts.PeerWire

/** Calls the given peer. */
internal suspend fun callPeer(
    store: TeamStore,
    wire: PeerWire,
) = store.call(wire)
