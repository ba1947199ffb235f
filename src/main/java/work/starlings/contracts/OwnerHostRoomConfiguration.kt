/*
 * Serializable room configuration keyed by slug, whose kind defaults to permanent.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class OwnerHostRoomConfiguration(
    val slug: String,
    @EncodeDefault
    val kind: OwnerHostRoomConfigurationKind = OwnerHostRoomConfigurationKind.PERMANENT,
)
