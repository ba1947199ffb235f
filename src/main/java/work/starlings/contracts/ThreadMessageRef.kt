package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A reference carried on a thread message. The [kind] names which entity family [id] points into.
 */
@Serializable
public data class ThreadMessageRef(
    /** Which entity family [id] refers to; see [ThreadMessageRefKind]. */
    val kind: ThreadMessageRefKind,
    /** The identifier of the referenced entity. */
    val id: String,
)
