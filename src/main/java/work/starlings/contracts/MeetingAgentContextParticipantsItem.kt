/*
 * Describes one meeting participant by id and display name, with the name serialized under the
 * display_name key.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentContextParticipantsItem(
    val id: String,
    @SerialName("display_name")
    val displayName: String,
)
