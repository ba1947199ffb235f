package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Captions capability offered by the host's owner session response.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class OwnerHostSessionResponseCaptions(
    // Always written, even when it equals the default.
    @EncodeDefault
    val topic: OwnerHostSessionResponseCaptionsTopic = OwnerHostSessionResponseCaptionsTopic.CAPTIONS_V1,
    @SerialName("publisher_identity")
    val publisherIdentity: String,
)
