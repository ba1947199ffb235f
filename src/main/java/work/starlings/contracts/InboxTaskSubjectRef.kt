/*
 * Serializable record pairing a subject kind, read via alias normalization, with id and title.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class InboxTaskSubjectRef(
    val kind: InboxTaskSubjectRefKind,
    val id: String,
    val title: String,
)
