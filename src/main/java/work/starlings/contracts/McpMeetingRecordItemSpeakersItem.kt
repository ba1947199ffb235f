package work.starlings.contracts

import kotlinx.serialization.Serializable

/** A speaker of a meeting record item. */
@Serializable
public data class McpMeetingRecordItemSpeakersItem(
    val id: String,
    val name: String,
)
