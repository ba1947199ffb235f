/*
 * Serializable wire shape reporting whether help is available and an unread count.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class HelpStatusResponse(
    val available: Boolean,
    val unread: Long,
)
