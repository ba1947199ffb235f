package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Batch of transcript segments sent in one payload. */
@Serializable
data class TranscriptBatch(val segments: List<TranscriptSegment>)
