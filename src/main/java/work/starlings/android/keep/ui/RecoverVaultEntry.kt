/*
 * Recovers one vault entry with the given key, keeping busy set during the call and adding the
 * entry's id to the joined set on success; failures become the error message.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.android.keep.KeepPrivateKey
import work.starlings.android.keep.KeepRecoveryVaultEntry
import work.starlings.android.keep.KeepSession

private suspend fun recoverVaultEntry(
    session: KeepSession,
    entry: KeepRecoveryVaultEntry,
    key: KeepPrivateKey,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    joined: MutableState<Set<String>>,
) {
    busy.value = true
    error.value = null
    try {
        session.recover(entry, key)
        // Assigning a new set lets Compose see the change, and a repeated id leaves the set as it
        // was.
        joined.value = joined.value + entry.id
    } catch (thrown: CancellationException) {
        throw thrown
    } catch (thrown: Exception) {
        error.value = thrown.message
    } finally {
        busy.value = false
    }
}
