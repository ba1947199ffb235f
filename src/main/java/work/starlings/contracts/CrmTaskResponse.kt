/*
 * Serializable wrapper that nests a single CrmTaskWire under the key task.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmTaskResponse(
    val task: CrmTaskWire
)
