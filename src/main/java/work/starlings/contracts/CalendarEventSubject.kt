/*
 * Holds a kind, an id and a title, serialized under their own property names.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarEventSubject(
    val kind: CalendarEventSubjectKind,
    val id: String,
    val title: String,
)
