package work.starlings.contracts

import kotlinx.serialization.Serializable

/** A push token together with the environment it belongs to. */
@Serializable
public data class PushTokenUpdate(
    public val token: String,
    public val environment: PushEnvironment,
)
