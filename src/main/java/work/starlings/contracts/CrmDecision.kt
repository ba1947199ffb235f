package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server shape of a CRM decision: a freeform [body] attached to one subject,
 * identified by ([subjectKind], [subjectId]), optionally tied to a [goalId].
 *
 * [subjectTitle] optionally carries a label for the subject the decision was about.
 */
@Serializable
data class CrmDecision(
    val id: String,
    @SerialName("subject_kind") val subjectKind: CrmSubjectKind,
    @SerialName("subject_id") val subjectId: String,
    val body: String,
    val source: DecisionSource,
    @SerialName("source_ref") val sourceRef: String? = null,
    @SerialName("goal_id") val goalId: String? = null,
    @SerialName("decided_by") val decidedBy: String? = null,
    @SerialName("decided_by_name") val decidedByName: String? = null,
    @SerialName("decided_by_email") val decidedByEmail: String? = null,
    @SerialName("decided_at") val decidedAt: String,
    @SerialName("subject_title") val subjectTitle: String? = null,
)
