package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Partial update of a CRM lead. Fields left as Patch.Omit (or null for
// status / start_date) are not written when encoding.
@Serializable
public data class CrmLeadUpdate(
    val title: Patch<String> = Patch.Omit,
    @SerialName("organization_id")
    val organizationId: Patch<String> = Patch.Omit,
    @SerialName("contact_id")
    val contactId: Patch<String> = Patch.Omit,
    val status: String? = null,
    @SerialName("pipeline_id")
    val pipelineId: Patch<String> = Patch.Omit,
    @SerialName("start_date")
    val startDate: String? = null,
    val notes: Patch<String> = Patch.Omit,
    val characteristics: Patch<Map<String, Boolean>> = Patch.Omit,
    @SerialName("responsible_email")
    val responsibleEmail: Patch<String> = Patch.Omit,
)
