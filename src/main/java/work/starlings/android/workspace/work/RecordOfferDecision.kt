package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState

import work.starlings.android.api.SubjectRoutes
import work.starlings.contracts.OfferDecision
import work.starlings.contracts.OfferResponse

/** Records a decision on the offer shown on the screen. */
suspend fun WorkStore.recordOfferDecision(
    decision: OfferDecision,
    idState: MutableState<String>,
): OfferResponse = client.call(SubjectRoutes.recordOfferDecision(idState.value, decision))
