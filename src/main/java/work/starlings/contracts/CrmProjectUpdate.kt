package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Update body for a CRM project. Fields left at their defaults (`null` or [Patch.Omit]) are not
 * serialized, so only the fields that are set are sent.
 */
@Serializable
data class CrmProjectUpdate(
    val title: String? = null,
    val description: Patch<String> = Patch.Omit,
    val url: Patch<String> = Patch.Omit,
    val specs: Patch<String> = Patch.Omit,
    val technical: Patch<String> = Patch.Omit,
    val research: Patch<String> = Patch.Omit,
    val design: Patch<String> = Patch.Omit,
    val contract: Patch<String> = Patch.Omit,
    val analytics: Patch<String> = Patch.Omit,
    val authentication: Patch<String> = Patch.Omit,
    @SerialName("organization_id") val organizationId: Patch<String> = Patch.Omit,
    @SerialName("lead_id") val leadId: Patch<String> = Patch.Omit,
    @SerialName("license_id") val licenseId: Patch<String> = Patch.Omit,
    @SerialName("contact_ids") val contactIds: List<String>? = null,   // null = omitted
    val evid: Patch<String> = Patch.Omit,
    @SerialName("start_date") val startDate: Patch<String> = Patch.Omit,
    @SerialName("end_date") val endDate: Patch<String> = Patch.Omit,
    val status: String? = null,
    @SerialName("pipeline_id") val pipelineId: Patch<String> = Patch.Omit,
    @SerialName("responsible_email") val responsibleEmail: Patch<String> = Patch.Omit,
    @SerialName("is_internal") val isInternal: Boolean? = null,
    val characteristics: Patch<Map<String, Boolean>> = Patch.Omit,
)
