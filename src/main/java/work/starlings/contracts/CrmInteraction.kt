/*
 * Describes one CRM interaction record as JSON, which kotlinx.serialization maps field by field,
 * renaming snake_case keys onto camelCase properties through SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, title, type and contacts have no default, so decoding fails when any of them is missing
 * from the input, while every other field falls back to null. Timestamps stay raw strings, so no
 * date parsing happens here.
 */
@Serializable
data class CrmInteraction(
    val id: String,
    val title: String,
    val type: CrmInteractionType,
    @SerialName("occurred_at")
    val occurredAt: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("summary_preview")
    val summaryPreview: String? = null,
    @SerialName("summary_markdown")
    val summaryMarkdown: String? = null,
    @SerialName("transcript_preview")
    val transcriptPreview: String? = null,
    @SerialName("duration_minutes")
    val durationMinutes: Long? = null,
    @SerialName("project_id")
    val projectId: String? = null,
    @SerialName("lead_id")
    val leadId: String? = null,
    @SerialName("organization_id")
    val organizationId: String? = null,
    val source: String? = null,
    val channel: String? = null,
    val status: String? = null,
    val url: String? = null,
    val contacts: List<CrmInteractionContact>,
    val description: String? = null,
    val tags: List<String>? = null,
    @SerialName("signals_account_id")
    val signalsAccountId: String? = null,
    @SerialName("from_lead")
    val fromLead: Boolean? = null,
)
