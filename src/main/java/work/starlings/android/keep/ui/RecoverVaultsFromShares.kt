/*
 * Combines two recovery shares into a private key, stores that key, clears the share inputs and
 * then loads the list of recovery vaults, exposing busy and error state to Compose.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.android.keep.KeepCryptoError
import work.starlings.android.keep.KeepPrivateKey
import work.starlings.android.keep.KeepRecoveryVaultEntry
import work.starlings.android.keep.KeepSession

private suspend fun recoverVaultsFromShares(
    session: KeepSession,
    wrongShares: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    shareA: MutableState<String>,
    shareB: MutableState<String>,
    recoveryKey: MutableState<KeepPrivateKey?>,
    vaults: MutableState<List<KeepRecoveryVaultEntry>>,
) {
    busy.value = true
    error.value = null
    try {
        val key = session.recoveryPrivateKey(shareA.value, shareB.value)
        recoveryKey.value = key
        // The shares are cleared only after the key is derived, so a failed attempt leaves them in
        // place for correction.
        shareA.value = ""
        shareB.value = ""
        vaults.value = session.recoveryVaults()
    } catch (thrown: CancellationException) {
        throw thrown
    } catch (thrown: KeepCryptoError) {
        // A CANNOT_OPEN crypto error shows the caller's wrongShares text, and other kinds show
        // their own message.
        error.value = if (thrown.kind == KeepCryptoError.Kind.CANNOT_OPEN) wrongShares else thrown.message
    } catch (thrown: Exception) {
        error.value = thrown.message
    } finally {
        busy.value = false
    }
}
