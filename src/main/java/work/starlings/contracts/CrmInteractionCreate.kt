/*
 * Describes the serializable payload for creating a CRM interaction, requiring a type, a title and
 * occurred_at, with snake_case JSON keys set through SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The optional fields default to Patch.Omit, except contactIds, which is a plain nullable list
 * that defaults to null.
 */
@Serializable
data class CrmInteractionCreate(
    val type: CrmInteractionCreateType,
    val title: String,
    @SerialName("occurred_at") val occurredAt: String,
    @SerialName("summary_markdown") val summaryMarkdown: Patch<String> = Patch.Omit,
    val url: Patch<String> = Patch.Omit,
    @SerialName("organization_id") val organizationId: Patch<String> = Patch.Omit,
    @SerialName("lead_id") val leadId: Patch<String> = Patch.Omit,
    @SerialName("project_id") val projectId: Patch<String> = Patch.Omit,
    @SerialName("contact_ids") val contactIds: List<String>? = null,
)
