/*
 * Serializable payload reporting a task id and whether deletion happened.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmTaskDeleteResponse(
    val id: String,
    val deleted: Boolean
)
