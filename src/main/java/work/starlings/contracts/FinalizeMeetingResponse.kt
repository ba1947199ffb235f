package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** [FinalizeMeetingResponse] on the wire, with [status] always present. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class FinalizeMeetingResponse(
    @EncodeDefault
    val status: FinalizeMeetingResponseStatus = FinalizeMeetingResponseStatus.PROCESSING,
    val artifact: ArtifactMaterialResponse,
)
