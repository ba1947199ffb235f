/*
 * Serializable calendar account record with email, connection time, and primary and connected
 * flags.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAccount(
    val id: String,
    val email: String,
    val connectedAt: Long,
    val primary: Boolean,
    val connected: Boolean,
)
