package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A support message. The request id and debug bundle are null when there is none to send.
 */
@Serializable
data class HelpSend(
    val message: String,
    @SerialName("recent_request_id") val recentRequestId: String?,
    @SerialName("app_version") val appVersion: String,
    @SerialName("debug_bundle") val debugBundle: String?,
)
