package work.starlings.android.workspace.work

import work.starlings.contracts.PeerWire

/**
 * A request to run the shared hand-off surface: the item being handed off and the agent, if one was
 * chosen.
 */
data class HandOffRequest(val target: HandOffTarget, val agent: PeerWire?)
