/*
 * Shows the owner's picture and lets them replace or remove it, coordinating both requests through
 * four shared holders: status, version, loaded and busy. Busy is set before any request starts and
 * cleared in a finally block, and both actions check it, so only one upload or removal runs at a
 * time. Version and loaded are keys of the picture loader, so changing either one after a request
 * reloads the picture from Faces. Status holds a progress string or an error sentence while set;
 * when it is null, the footer text shows instead.
 */
package work.starlings.android.workspace.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.starlings.android.OwnerAccount
import work.starlings.android.OwnerCredentials
import work.starlings.android.R
import work.starlings.android.api.AccountRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.PeerAvatar
import work.starlings.android.ui.PresenceDot
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.workspace.team.Faces
import work.starlings.android.workspace.team.TeamMedia
import work.starlings.contracts.AvatarResponse

/**
 * The owner's picture on the account page: the current picture (or initials), choose or change it
 * through the system picker, and remove it. [uploadProfilePicture] and [removeProfilePicture] write
 * the shared status, version, loaded and busy holders.
 */
@Composable
internal fun ProfilePictureSection(account: OwnerAccount) {
    // Without credentials the section renders nothing. The credentials are read once per account
    // because the remember is keyed on it.
    val owner = remember(account) { account.session.credentials() } ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val media = remember(account) { TeamMedia(account) }
    // These holders use an unkeyed remember, so they survive recomposition and are kept even if a
    // different account is passed in later.
    val status = remember { mutableStateOf<String?>(null) }
    val version = remember { mutableStateOf(0L) }
    val loaded = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The strings are resolved here, during composition, because the picker callback and the
    // coroutines that use them run outside composition.
    val unreadable = stringResource(R.string.account_picture_unreadable)
    val uploading = stringResource(R.string.account_picture_uploading)
    val removing = stringResource(R.string.account_picture_removing)
    // Version 0 asks for the version Faces last heard of; a fresh upload names its own.
    val picture by produceState<ImageBitmap?>(null, version.value, loaded.value) {
        // A version of 0 or less becomes null. For example, a removal whose response has no
        // timestamp sets version to 0, so the next load names no version.
        value = Faces.load(media, owner.email, version.value.takeIf { it > 0 })
        // Loaded is only ever set true here. A null result leaves it unchanged, so it is cleared
        // only by removal.
        if (value != null) loaded.value = true
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || busy.value) return@rememberLauncherForActivityResult
        // Busy is set before launching so both action rows disable on the next composition, before
        // the coroutine starts.
        busy.value = true
        status.value = uploading
        scope.launch { uploadProfilePicture(unreadable, media, owner, context, uri, status, version, loaded, busy) }
    }
    Column {
        ListSection(stringResource(R.string.account_picture)) {
            ListRow {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A bitmap still held after removal is not drawn, because the picture is shown
                    // only while loaded is true.
                    PeerAvatar(owner.name, PresenceDot.NONE, diameter = 56.dp, picture = picture.takeIf { loaded.value })
                    Text(
                        stringResource(if (loaded.value) R.string.account_picture_visible else R.string.account_picture_initials),
                        style = StarlingsType.body,
                        color = Starlings.colors.secondary,
                    )
                }
            }
            WorkDivider()
            WorkActionRow(
                stringResource(if (loaded.value) R.string.account_picture_change else R.string.account_picture_choose),
                { pick.launch("image/*") },
                enabled = !busy.value,
            )
            // Remove is offered only while a picture is shown.
            if (loaded.value) {
                WorkDivider()
                WorkActionRow(
                    stringResource(R.string.account_picture_remove),
                    { removeProfilePicture(removing, scope, busy, status, account, owner, version, loaded) },
                    enabled = !busy.value,
                    destructive = true,
                )
            }
        }
        SectionFooter(status.value ?: stringResource(R.string.account_picture_footer))
    }
}

/** Removes the owner's picture; the initials show again once the server agrees. */
internal fun removeProfilePicture(
    removing: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    account: OwnerAccount,
    owner: OwnerCredentials,
    version: MutableState<Long>,
    loaded: MutableState<Boolean>,
) {
    // The action row is already disabled while busy; this check also covers direct callers such as
    // ProfilePictureRemoveAction.
    if (busy.value) return
    busy.value = true
    status.value = removing
    scope.launch {
        try {
            val response = account.client.call(AccountRoutes.removeAvatar)
            // The cache entry is forgotten before loaded and version change, because those changes
            // trigger the picture reload.
            Faces.pictures.forget(owner.email, response.avatarUpdatedAt)
            loaded.value = false
            // A null timestamp maps to 0, which the loader treats as "no version".
            version.value = response.avatarUpdatedAt ?: 0L
            status.value = null
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of reporting an
            // error.
            throw exception
        } catch (exception: Exception) {
            // Errors that are not API errors fall back to the route's operation text.
            status.value = (exception as? StarlingsApiError)?.sentence ?: AccountRoutes.removeAvatar.operation
        } finally {
            // Runs on every outcome, including cancellation, so the buttons never stay disabled.
            busy.value = false
        }
    }
}

/**
 * Runs inside the coroutine launched by the picker callback, which has already set busy and the
 * uploading status.
 */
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
        // An unreadable image ends without a request. The finally block still clears busy.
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
        // Setting version and loaded restarts the loader with the server's timestamp; 0 means no
        // version.
        version.value = response.avatarUpdatedAt ?: 0L
        loaded.value = true
        // Drop the owner's cached picture so the new version is shown.
        Faces.pictures.forget(owner.email, response.avatarUpdatedAt)
        status.value = null
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // The same fallback as for removal, using the upload route's operation text.
        status.value = (exception as? StarlingsApiError)?.sentence ?: AccountRoutes.uploadAvatar.operation
    } finally {
        busy.value = false
    }
}
