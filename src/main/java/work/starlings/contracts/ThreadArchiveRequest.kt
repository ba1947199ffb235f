/*
 * Serializable request carrying one required archived flag, with no default.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadArchiveRequest(
    val archived: Boolean,
)
