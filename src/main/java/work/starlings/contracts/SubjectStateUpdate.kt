package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The editable subset of subject state. Both fields are optional; a null field
 * is left out when encoding.
 */
@Serializable
data class SubjectStateUpdate(
    val starred: Boolean? = null,
    val muted: Boolean? = null,
)
