/*
 * Describes an agent's acknowledgement of a run as a serializable record, mapping camelCase
 * properties to snake_case keys; only accepted and runId must be supplied.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Opt-in is required because EncodeDefault is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MeetingAgentAcknowledgement(
    val accepted: Boolean,
    @SerialName("run_id") val runId: String,
    @SerialName("runtime_run_id") val runtimeRunId: String? = null,
    @SerialName("session_key") val sessionKey: String? = null,
    // Always written, even when it still holds the default.
    @EncodeDefault val outcome: MeetingAgentAcknowledgementOutcome? = MeetingAgentAcknowledgementOutcome.COMMITTED,
)
