package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The CRM entity a [DecisionAsk] is "about", identified by its [kind] and [id].
 */
@Serializable
data class DecisionAskSubject(
    val kind: CrmSubjectKind,
    val id: String,
    val title: String? = null,
)
