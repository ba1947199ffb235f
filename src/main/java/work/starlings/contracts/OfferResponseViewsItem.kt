package work.starlings.contracts

import kotlinx.serialization.Serializable

// One view entry: when it happened and, if known, the viewer's email.
@Serializable
data class OfferResponseViewsItem(
    val at: String,
    val email: String? = null,
)
