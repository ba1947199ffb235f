/*
 * Serializable reference pairing a subject kind with its id and title.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class InboxSubjectRef(
    val kind: InboxSubjectRefKind,
    val id: String,
    val title: String,
)
