package work.starlings.android.workspace.team

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.PeerAvatar
import work.starlings.android.ui.PresenceDot
import work.starlings.contracts.AgentAvatarIdentityWire
import work.starlings.contracts.PeerWire

/**
 * A teammate's (or any user address's) face, or their initial disc when they have none.
 * `email == null` renders the initial disc.
 *
 * Faces reach this composable as decoded bitmaps through [LocalTeamMedia]. With no media in
 * scope every face degrades to its initial disc.
 */
val LocalTeamMedia: ProvidableCompositionLocal<TeamMedia?> = staticCompositionLocalOf { null }

@Composable
fun PersonFace(
    email: String?,
    name: String,
    version: Long?,
    dot: PresenceDot? = PresenceDot.NONE,
    modifier: Modifier = Modifier,
    diameter: Dp = 40.dp,
    agent: AgentAvatarIdentityWire? = null,
) {
    // An agent's face is its avatar illustration, drawn at the face's diameter.
    if (agent != null) PeerAvatar(name, dot ?: PresenceDot.NONE, modifier, diameter, face = {
        AgentAvatarImage(agent, diameter = diameter)
    })
    // Keyed on email + version + media: the face is reloaded whenever one of them changes.
    else {
        val media = LocalTeamMedia.current
        // Keys restart the load when email, version or media change; the remembered value is not
        // reset, so the previous bitmap stays shown until the new load assigns.
        val bitmap by produceState<ImageBitmap?>(initialValue = null, email, version, media) {
            // A missing address or no media in scope yields null, which PeerAvatar draws as the
            // initial disc.
            value = if (email == null || media == null) null else Faces.load(media, email, version)
        }
        PeerAvatar(name, dot ?: PresenceDot.NONE, modifier, diameter, bitmap)
    }
}

/** A teammate from the team roster — [PersonFace] with the peer's avatar version and agent avatar. */
@Composable
fun PeerFace(
    peer: PeerWire,
    dot: PresenceDot,
    modifier: Modifier = Modifier,
    diameter: Dp = 40.dp,
) = PersonFace(
    peer.email,
    peer.displayName,
    peer.avatarUpdatedAt,
    // An agent renders its illustration, not a presence dot.
    if (peer.agentAvatar != null) PresenceDot.NONE else dot,
    modifier,
    diameter,
    peer.agentAvatar,
)

/**
 * A face by raw address. An address matching an agent on the team roster reuses that agent's
 * avatar. [version] reloads the face when it changes.
 */
@Composable
fun AddressFace(
    email: String?,
    name: String,
    modifier: Modifier = Modifier,
    diameter: Dp = 40.dp,
    version: Long? = null,
) {
    val roster = LocalTeamStore.current?.roster
    // Address match ignores case and takes the first agent found; a missing roster or peer list
    // means no agent, so the normal face path is used.
    val agent = if (email == null || roster == null) null else roster
        .peers.firstOrNull { it.isAgent && it.email.equals(email, ignoreCase = true) }?.agentAvatar
    // A raw address carries no presence, so no dot is drawn.
    PersonFace(email, name, version, PresenceDot.NONE, modifier, diameter, agent)
}
