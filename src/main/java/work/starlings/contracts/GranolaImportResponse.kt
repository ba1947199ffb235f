/*
 * Holds the queued count returned for a Granola import, serialized with kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class GranolaImportResponse(
    val queued: Long,
)
