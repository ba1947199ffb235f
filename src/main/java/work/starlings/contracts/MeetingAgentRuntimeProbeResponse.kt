/*
 * Serializable record with an erased flag, a runtime_run_id string and an expired_at Long.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentRuntimeProbeResponse(
    val erased: Boolean,
    @SerialName("runtime_run_id") val runtimeRunId: String,
    @SerialName("expired_at") val expiredAt: Long,
)
