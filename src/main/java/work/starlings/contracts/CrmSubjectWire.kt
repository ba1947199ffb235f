package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A CRM subject of any [CrmSubjectKind], in a single shape regardless of kind: fields that don't apply
 * to a kind are null. The data plane is `snake_case`.
 */
@Serializable
data class CrmSubjectWire(
    /** Open tasks assigned to this subject; `null` where it doesn't apply. */
    @SerialName("open_tasks") val openTasks: Long? = null,
    /** Of [openTasks], those past their due date. */
    @SerialName("overdue_tasks") val overdueTasks: Long? = null,
    @SerialName("has_repo") val hasRepo: Boolean? = null,
    /** `email` of the subject's agent account, when one exists. */
    @SerialName("agent_email") val agentEmail: String? = null,
    @SerialName("responsible_email") val responsibleEmail: String? = null,
    /** Who assigned the responsible. */
    @SerialName("responsible_set_by") val responsibleSetBy: String? = null,
    /** Timestamp the responsible was assigned. */
    @SerialName("responsible_set_at") val responsibleSetAt: String? = null,
    @SerialName("organization_logo_url") val organizationLogoUrl: String? = null,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("organization_name") val organizationName: String? = null,
    /** Serialized as `internal`. */
    @SerialName("internal") val isInternal: Boolean? = null,
    val id: String,
    val kind: CrmSubjectKind,
    val title: String,
    /** `null` where the kind doesn't carry one. */
    val subtitle: String? = null,
    /** Count of projects linked to this subject. */
    @SerialName("related_projects") val relatedProjects: Long? = null,
    /** Count of leads linked to this subject. */
    @SerialName("related_leads") val relatedLeads: Long? = null,
    @SerialName("event_date") val eventDate: String? = null,
    val published: Boolean? = null,
    val status: String? = null,
    /** The pipeline the `status` belongs to, when resolved. */
    @SerialName("pipeline_id") val pipelineId: String? = null,
    /** Timestamp of the most recent activity. */
    @SerialName("last_activity_at") val lastActivityAt: String? = null,
    @SerialName("merged_from") val mergedFrom: String? = null,
)
