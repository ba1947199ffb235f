package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Response body wrapping a single subject state row. `state` may be null.
 *
 * Same thin-wrapper shape as [SubjectSubmissionResponse]: a single named field.
 */
@Serializable
public data class SubjectStateUpdateResponseWire(
    val state: SubjectStateRow? = null,
)
