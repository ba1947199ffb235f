/*
 * Serializable subject that a recent inbox entry refers to, carrying its kind, title and group.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class InboxRecentEntrySubject(
    val kind: CrmSubjectKind,
    val id: String,
    val title: String,
    val group: InboxRecentEntrySubjectGroup,
)
