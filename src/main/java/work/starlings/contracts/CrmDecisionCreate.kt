package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only subjectId and body lack defaults, so callers must always pass them; every other field may
 * be skipped and falls back to null or Patch.Omit.
 */
@Serializable
data class CrmDecisionCreate(
    // optional; left out of the payload when null
    @SerialName("subject_kind")
    val subjectKind: CrmSubjectKind? = null,
    // required
    @SerialName("subject_id")
    val subjectId: String,
    // required
    val body: String,
    // optional; left out of the payload when null
    val source: DecisionSource? = null,
    // Patch.Omit leaves the field out of the payload; Patch.Set(<id>) sends it
    @SerialName("source_ref")
    val sourceRef: Patch<String> = Patch.Omit,
    // Patch.Omit leaves the field out of the payload; Patch.Set(<id>) sends it
    @SerialName("goal_id")
    val goalId: Patch<String> = Patch.Omit,
)
