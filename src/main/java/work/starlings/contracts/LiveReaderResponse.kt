package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The live reader's response. [items] are the record items it carries, [format] is the
 * kind of digest it is, [engine] marks an `ai` reading versus an `off` one, and
 * [provenance] is optional and `null` when absent.
 */
@Serializable
public data class LiveReaderResponse(
    val items: List<MeetingRecordItem>,
    val format: MeetingFormat,
    val engine: LiveReaderResponseEngine,
    val provenance: AIProvenance? = null,
)
