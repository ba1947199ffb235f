package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A subject's starred and muted state, identified by its [kind] and [id].
 */
@Serializable
data class SubjectStateRow(
    val kind: CrmSubjectKind,
    val id: String,
    val starred: Boolean,
    val muted: Boolean,
    @SerialName("updated_at") val updatedAt: Long,
)
