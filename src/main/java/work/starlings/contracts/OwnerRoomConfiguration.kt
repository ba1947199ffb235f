/*
 * Serializable owner-room record; kotlinx.serialization fills in a null name and the permanent
 * kind when either is absent from the input.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OwnerRoomConfiguration(
    val slug: String,
    val ownerSub: String,
    val ownerEmail: String,
    val ownerName: String? = null,
    val kind: OwnerRoomConfigurationKind = OwnerRoomConfigurationKind.PERMANENT,
)
