package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * An attendee on a meeting. The email is optional and left out of the output when null.
 */
@Serializable
data class MeetingAttendee(
    val name: String,
    val email: String? = null,
)
