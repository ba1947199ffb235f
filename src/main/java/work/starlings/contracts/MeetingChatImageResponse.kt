package work.starlings.contracts

import kotlinx.serialization.Serializable

/** An uploaded chat image: its id and the path the chat message carries. */
@Serializable
data class MeetingChatImageResponse(
    val id: String,
    val url: String,
)
