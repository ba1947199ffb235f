/*
 * Request body whose only field, kind, defaults to TEAM.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Opt-in is required because EncodeDefault is experimental; it keeps kind in the JSON even when it
 * equals the default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class ThreadChannelOpenRequest(
    @EncodeDefault
    public val kind: ThreadChannelOpenRequestKind = ThreadChannelOpenRequestKind.TEAM,
)
