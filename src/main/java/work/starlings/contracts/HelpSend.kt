package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A message to Starlings support, with the last failed request's id and, when allowed, diagnostics. */
@Serializable
data class HelpSend(
    val message: String,
    @SerialName("recent_request_id") val recentRequestId: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("debug_bundle") val debugBundle: String? = null,
)
