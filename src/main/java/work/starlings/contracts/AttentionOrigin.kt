package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The runtime object that wanted people's attention.
 *
 * Open peer of [AttentionThreadOrigin] and [AttentionDecisionOrigin]: an origin
 * this SDK does not know decodes into [Other] so the attention request around it
 * still works, and re-encodes to the identical JSON.
 */
@Serializable(with = AttentionOriginSerializer::class)
public sealed interface AttentionOrigin {
    /** An origin this SDK does not yet understand. Carries its `type` and full payload verbatim. */
    public data class Other(
        public val raw: JsonObject,
    ) : AttentionOrigin
}
