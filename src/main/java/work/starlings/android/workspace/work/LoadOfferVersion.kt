/*
 * Fetches one stored version of an offer and publishes it into Compose state. A successful
 * response replaces openState. Any other failure leaves openState unchanged and writes a message
 * into errorState.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.android.api.SubjectRoutes
import work.starlings.contracts.OfferResponse
import work.starlings.contracts.OfferVersionResponse
import work.starlings.contracts.OfferVersionSummary

/** Loads one version's payload into the open state; failures go to the error state. */
suspend fun WorkStore.loadOfferVersion(
    data: OfferResponse,
    version: OfferVersionSummary,
    openState: MutableState<OfferVersionResponse?>,
    errorState: MutableState<String?>,
) {
    try {
        val response: OfferVersionResponse =
            client.call(
                SubjectRoutes.offerVersion(data.offer.id, version.version.toInt()),
            )
        openState.value = response
    } catch (e: Exception) {
        // Cancellation is rethrown so the caller's coroutine stops instead of showing an error.
        if (e is CancellationException) throw e
        errorState.value = e.workMessage()
    }
}
