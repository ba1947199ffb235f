/*
 * Serializable response with CRM work items; `degraded` defaults to null, so JSON without it still
 * decodes.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarWorkItemsResponse(
    val items: List<CrmWorkItem>,
    val degraded: Boolean? = null,
)
