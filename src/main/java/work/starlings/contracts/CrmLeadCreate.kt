/*
 * Data shape for creating a lead, serialized with kotlinx.serialization, where most fields start
 * as Patch.Omit and snake_case wire names come from SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only startDate has no default, so callers must pass it and decoding fails without it; status is
 * a plain nullable String rather than a Patch.
 */
@Serializable
public data class CrmLeadCreate(
    val title: Patch<String> = Patch.Omit,
    @SerialName("organization_id")
    val organizationId: Patch<String> = Patch.Omit,
    @SerialName("contact_id")
    val contactId: Patch<String> = Patch.Omit,
    val status: String? = null,
    @SerialName("pipeline_id")
    val pipelineId: Patch<String> = Patch.Omit,
    @SerialName("start_date")
    val startDate: String,
    val notes: Patch<String> = Patch.Omit,
    val characteristics: Patch<Map<String, Boolean>> = Patch.Omit,
    /** Always written to the wire, even when left at the default. */
    @EncodeDefault
    val kind: CrmLeadCreateKind = CrmLeadCreateKind.LEAD,
) : CrmSubjectCreate
