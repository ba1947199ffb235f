/*
 * Glossary scope made of a kind plus an optional subject kind and id, serialized under the names
 * subject_kind and subject_id, both null by default.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class GlossaryScope(
    val kind: GlossaryScopeKind,
    @SerialName("subject_kind") val subjectKind: GlossaryScopeSubjectKind? = null,
    @SerialName("subject_id") val subjectId: String? = null,
)
