/*
 * Serializable reply with one flag that reports whether a removal happened.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class GuestPresenceRemoveResponse(val removed: Boolean)
