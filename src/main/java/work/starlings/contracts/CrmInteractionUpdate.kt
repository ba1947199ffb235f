/*
 * Describes a partial update to a CRM interaction as a kotlinx.serialization payload, mapping
 * snake_case keys onto camelCase properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Plain nullable fields default to null, while Patch-typed fields default to Patch.Omit, so each
 * property left unset takes one of those two defaults.
 */
@Serializable
data class CrmInteractionUpdate(
    val type: CrmInteractionType? = null,
    val title: String? = null,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("summary_markdown") val summaryMarkdown: Patch<String> = Patch.Omit,
    val url: Patch<String> = Patch.Omit,
    @SerialName("organization_id") val organizationId: Patch<String> = Patch.Omit,
    @SerialName("lead_id") val leadId: Patch<String> = Patch.Omit,
    @SerialName("project_id") val projectId: Patch<String> = Patch.Omit,
    @SerialName("contact_ids") val contactIds: List<String>? = null,
)
