/*
 * A serializable record that names a CRM subject by its kind, id and title.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class InboxGuestItemSubject(
    val kind: CrmSubjectKind,
    val id: String,
    val title: String,
)
