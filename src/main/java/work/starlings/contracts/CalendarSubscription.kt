package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * One calendar feed the user has subscribed to.
 */
@Serializable
data class CalendarSubscription(
    val id: String,
    val url: String,
    val title: String,
    val color: String,
    val addedAt: Long,
)
