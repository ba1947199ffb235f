package work.starlings.android.workspace.team

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.starlings.android.api.TeamMediaRoutes
import work.starlings.contracts.PeerWire

/** Everyone's avatar pictures, loaded once per (email, version) and shared by every face. */
object Faces {
    val pictures = PersonPictures<ImageBitmap>()

    /** Records each peer's current picture version, so a face without one knows what to ask for. */
    suspend fun remember(peers: List<PeerWire>) = pictures.remember(peers.map { it.email to it.avatarUpdatedAt })

    /** The peer's picture, or null when they have none or it can't be had. */
    suspend fun load(media: TeamMedia, email: String, version: Long?): ImageBitmap? =
        pictures.picture(email, version) { v ->
            media.bytes(TeamMediaRoutes.avatar(email, v), TeamMedia.AVATAR_MAX_BYTES)
                ?.let { withContext(Dispatchers.Default) { decodeImage(it, 256) } }
        }
}
