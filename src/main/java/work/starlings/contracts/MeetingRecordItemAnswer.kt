/*
 * Holds one answer to a meeting record item as a kotlinx-serializable value, where only the answer
 * field has no default.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * role, phase and direction default to Patch.Omit rather than null, unlike the other optional
 * fields.
 */
@Serializable
data class MeetingRecordItemAnswer(
    val answer: MeetingRecordItemAnswerAnswer,
    val text: String? = null,
    val role: Patch<String> = Patch.Omit,
    val phase: Patch<String> = Patch.Omit,
    val direction: Patch<MeetingProductDirection> = Patch.Omit,
    val term: String? = null,
    val aliases: List<String>? = null,
    val meaning: String? = null,
    val scope: MeetingRecordItemAnswerScope? = null,
)
