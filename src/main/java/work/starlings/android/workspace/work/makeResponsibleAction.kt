package work.starlings.android.workspace.work

import work.starlings.contracts.PeerWire

/** Make the peer, identified by e-mail, the responsible person. */
suspend fun makeResponsibleAction(state: SubjectOverviewState, peer: PeerWire) {
    // Only the peer's email is forwarded; other PeerWire fields are ignored.
    state.makeResponsible(peer.email)
}
