package work.starlings.contracts

import kotlinx.serialization.Serializable

/** unownedSubjects — 소유자가 없는 subject. */
@Serializable
public data class CrmUnownedSubject(
    val kind: CrmSubjectKind,
    val id: String,
    val title: String,
)
