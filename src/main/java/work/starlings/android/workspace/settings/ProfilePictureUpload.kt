package work.starlings.android.workspace.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.starlings.android.OwnerCredentials
import work.starlings.android.api.AccountRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.workspace.team.Faces
import work.starlings.android.workspace.team.TeamMedia
import work.starlings.contracts.AvatarResponse

private suspend fun uploadProfilePicture(
    unreadable: String,
    media: TeamMedia,
    owner: OwnerCredentials,
    context: Context,
    uri: Uri,
    status: MutableState<String?>,
    version: MutableState<Long>,
    loaded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // Re-encode the picked image as a square JPEG off the main thread.
        val square = withContext(Dispatchers.Default) {
            ProfilePicture.squareJpeg(context, uri)
        }
        // A null square means nothing is uploaded: only the unreadable message is set, and finally
        // still clears busy.
        if (square == null) {
            status.value = unreadable
            return
        }
        val response = media.upload(
            AccountRoutes.uploadAvatar,
            AvatarResponse.serializer(),
            square,
            "image/jpeg",
        )
        version.value = response.avatarUpdatedAt
        loaded.value = true
        // Drop the owner's cached picture so the new version is shown.
        Faces.pictures.forget(owner.email, response.avatarUpdatedAt)
        status.value = null
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Non-API errors, or API errors without a sentence, fall back to the route's operation
        // text.
        status.value = (exception as? StarlingsApiError)?.sentence ?: AccountRoutes.uploadAvatar.operation
    } finally {
        busy.value = false
    }
}
