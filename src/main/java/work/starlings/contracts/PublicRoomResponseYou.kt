package work.starlings.contracts

import kotlinx.serialization.Serializable

// The submitting identity.
@Serializable
public data class PublicRoomResponseYou(
    public val name: String,
    public val email: String,
)
