package work.starlings.contracts

import kotlinx.serialization.Serializable

/** A failed read: its subject, the cause and an optional status code. */
@Serializable
data class CrmReadFailure(
    val subject: String,
    val cause: CrmReadFailureCause,
    val status: Long? = null,
)
