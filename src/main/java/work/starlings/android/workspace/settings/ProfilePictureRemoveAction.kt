/*
 * Wraps the Remove button's arguments in a function object, so removal can be passed where a `()
 * -> Unit` is expected and reuses the same state holders on every call.
 */
package work.starlings.android.workspace.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.OwnerAccount
import work.starlings.android.OwnerCredentials

// The Remove action: hands its captured state to the profile picture removal.
private class ProfilePictureRemoveAction(
    private val removing: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val account: OwnerAccount,
    private val owner: OwnerCredentials,
    private val version: MutableState<Long>,
    private val loaded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Guarding happens inside removeProfilePicture, so an invoke while busy returns without
        // sending a request.
        removeProfilePicture(removing, scope, busy, status, account, owner, version, loaded)
    }
}
