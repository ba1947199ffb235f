/*
 * Defines the serialized form of one accepted meeting record item, mapping snake_case serial names
 * onto Kotlin properties; kotlinx.serialization generates its encoder and decoder.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental; type, text, speakers and inputs have
 * no defaults, so decoding fails when any of them is absent.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MeetingRecordItemAcceptItem(
    val type: MeetingRecordItemType,
    val text: String,
    val speakers: List<String>,
    // at_ms, end_ms and quote are always written, even when null.
    @EncodeDefault @SerialName("at_ms") val atMs: Long? = null,
    @EncodeDefault @SerialName("end_ms") val endMs: Long? = null,
    val inputs: List<MeetingRecordItemInput>,
    @EncodeDefault val quote: String? = null,
    @SerialName("proposal_id") val proposalId: String? = null,
    @SerialName("source_segment_ids") val sourceSegmentIds: List<String>? = null,
    val role: String? = null,
    val phase: String? = null,
    val direction: MeetingProductDirection? = null,
    @SerialName("activity_id") val activityId: String? = null,
    val term: String? = null,
    val aliases: List<String>? = null,
)
