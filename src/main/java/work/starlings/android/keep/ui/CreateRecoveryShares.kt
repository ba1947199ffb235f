/*
 * Asks the session to create a recovery key split between the two holders' names, then publishes
 * the resulting shares or the failure message through Compose state.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.android.keep.KeepSession

private suspend fun createRecoveryShares(
    session: KeepSession,
    error: MutableState<String?>,
    holderA: MutableState<String>,
    holderB: MutableState<String>,
    shares: MutableState<KeepSession.RecoveryShares?>,
) {
    error.value = null
    try {
        shares.value =
            session.createRecoveryKey(
                listOf(holderA.value, holderB.value),
            )
    } catch (thrown: CancellationException) {
        throw thrown
    } catch (thrown: Exception) {
        error.value = thrown.message
    }
}
