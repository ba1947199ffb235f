package work.starlings.android.api

import kotlinx.serialization.Serializable

/** The answer of `GET /public/events`. */
@Serializable
data class PublicEventsResponse(
    val events: List<PublicEvent>,
)
