/*
 * Holds a serializable snapshot of a managed agent's readiness: its installation and stage,
 * whether a retry is possible, and optional runtime, verification and failure details under
 * snake_case keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires installation, stage and retryable, while the five nullable fields default to
 * null when their keys are absent.
 */
@Serializable
public data class ManagedAgentReadiness(
    val installation: BuiltInAgentInstallation,
    val stage: ManagedAgentReadinessStage,
    @SerialName("accountable_sub") val accountableSub: String? = null,
    @SerialName("runtime_project_id") val runtimeProjectId: String? = null,
    @SerialName("runtime_version") val runtimeVersion: String? = null,
    @SerialName("verified_at") val verifiedAt: Long? = null,
    @SerialName("failed_step") val failedStep: String? = null,
    val retryable: Boolean,
)
