/*
 * Serializable attendee holding a name and an email Patch that defaults to Patch.Omit.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AmbientAttendee(
    val name: String,
    val email: Patch<String> = Patch.Omit,
)
