package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Response body wrapping a single [FormSubmission]. `submission` may be null.
 */
@Serializable
public data class SubjectSubmissionResponse(
    val submission: FormSubmission? = null,
)
