package work.starlings.android.workspace.team

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import work.starlings.android.ui.SidebarRow
import work.starlings.contracts.PeerWire

/** A teammate's row: face with presence, name, and [label] or their presence line, with the unread dot. */
@Composable
fun PeerRow(peer: PeerWire, unread: Boolean, label: String? = null, modifier: Modifier = Modifier) {
    SidebarRow(
        title = peer.displayName,
        subtitle = label ?: peerLineText(peer.line()),
        hasUnread = unread,
        modifier = modifier,
    ) { PeerFace(peer, peer.dot()) }
}
