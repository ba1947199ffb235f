package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState

import work.starlings.android.api.SubjectRoutes
import work.starlings.contracts.OfferDuplicate
import work.starlings.contracts.OfferResponse

/** Duplicates the offer shown on the screen. */
suspend fun WorkStore.duplicateOffer(idState: MutableState<String>): OfferResponse =
    client.call(
        SubjectRoutes.duplicateOffer(
            idState.value,
            OfferDuplicate(),
        ),
    )
