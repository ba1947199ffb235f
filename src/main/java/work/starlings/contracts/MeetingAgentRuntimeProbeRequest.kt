/*
 * Serializable request that pairs a handoff job with a run id, sent under the JSON key
 * runtime_run_id.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentRuntimeProbeRequest(
    val job: MeetingAgentHandoff,
    @SerialName("runtime_run_id")
    val runtimeRunId: String,
)
