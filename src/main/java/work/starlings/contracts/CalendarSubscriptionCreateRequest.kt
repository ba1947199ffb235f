package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Request to create a calendar subscription. [title] and [color] are optional
 * and default to null.
 */
@Serializable
data class CalendarSubscriptionCreateRequest(
    val url: String,
    val title: String? = null,
    val color: String? = null,
)
