/*
 * Serializable payload naming an item, with optional fields that all have defaults, so only item
 * must be supplied.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Role, phase and direction are Patch values defaulting to Patch.Omit, while the other optional
 * fields are plain nullables defaulting to null.
 */
@Serializable
data class MeetingRecordItemAccept(
    val item: MeetingRecordItemAcceptItem,
    val text: String? = null,
    val role: Patch<String> = Patch.Omit,
    val phase: Patch<String> = Patch.Omit,
    val direction: Patch<MeetingProductDirection> = Patch.Omit,
    val term: String? = null,
    val aliases: List<String>? = null,
    val meaning: String? = null,
    val scope: MeetingRecordItemAcceptScope? = null,
)
