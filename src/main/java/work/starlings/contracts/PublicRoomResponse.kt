/*
 * Describes a public room for serialization; only slug is required when decoding, the other fields
 * default when absent, and EncodeDefault makes kind appear in output even when it is PERMANENT.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicRoomResponse(
    val slug: String,
    @EncodeDefault val kind: PublicRoomResponseKind = PublicRoomResponseKind.PERMANENT,
    @SerialName("internal") val isInternal: Boolean? = null,
    @SerialName("owner_name") val ownerName: String? = null,
    @SerialName("host_present") val hostPresent: Boolean? = null,
    val you: PublicRoomResponseYou? = null,
)
