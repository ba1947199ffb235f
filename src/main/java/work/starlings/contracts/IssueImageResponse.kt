package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Issue image response: the image `id` and its `url`.
 */
@Serializable
data class IssueImageResponse(
    val id: String,
    val url: String,
)
