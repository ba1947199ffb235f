/*
 * Wraps a list of CRM tasks in a single serializable object.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The tasks list compiles only if CrmTaskWire is serializable too.
 */
@Serializable
data class CrmTasksResponse(
    val tasks: List<CrmTaskWire>,
)
