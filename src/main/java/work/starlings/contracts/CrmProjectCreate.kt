package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload for creating a CRM project. Fields left as [Patch.Omit] are not
 * written to the wire.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class CrmProjectCreate(
    public val title: String,
    public val description: Patch<String> = Patch.Omit,
    public val url: Patch<String> = Patch.Omit,
    public val specs: Patch<String> = Patch.Omit,
    public val technical: Patch<String> = Patch.Omit,
    public val research: Patch<String> = Patch.Omit,
    public val design: Patch<String> = Patch.Omit,
    public val contract: Patch<String> = Patch.Omit,
    public val analytics: Patch<String> = Patch.Omit,
    public val authentication: Patch<String> = Patch.Omit,
    @SerialName("organization_id") public val organizationId: Patch<String> = Patch.Omit,
    @SerialName("lead_id") public val leadId: Patch<String> = Patch.Omit,
    @SerialName("license_id") public val licenseId: Patch<String> = Patch.Omit,
    // Plain nullable list, not a Patch; `null` means no contacts and the key is
    // left out of the output.
    @SerialName("contact_ids") public val contactIds: List<String>? = null,
    public val evid: Patch<String> = Patch.Omit,
    @SerialName("start_date") public val startDate: Patch<String> = Patch.Omit,
    @SerialName("end_date") public val endDate: Patch<String> = Patch.Omit,
    public val status: String? = null,
    @SerialName("pipeline_id") public val pipelineId: Patch<String> = Patch.Omit,
    // Always written, even when it is the default.
    @EncodeDefault public val kind: CrmProjectCreateKind = CrmProjectCreateKind.PROJECT,
) : CrmSubjectCreate
