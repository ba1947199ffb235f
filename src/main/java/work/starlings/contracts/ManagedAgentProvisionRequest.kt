package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for managed agent provisioning; `action` selects the operation and the
 * remaining fields are optional.
 */
@Serializable
data class ManagedAgentProvisionRequest(
    val action: ManagedAgentProvisionRequestAction,
    @SerialName("accountable_email")
    val accountableEmail: String? = null,
    @SerialName("installation_id")
    val installationId: String? = null,
    @SerialName("project_id")
    val projectId: String? = null,
    @SerialName("runtime_origin")
    val runtimeOrigin: String? = null,
    @SerialName("runtime_version")
    val runtimeVersion: String? = null,
    @SerialName("failed_step")
    val failedStep: ManagedAgentProvisionRequestFailedStep? = null,
    val repin: Boolean? = null
)
