/*
 * Serializable response pairing a draft with its source; both fields are required when decoding.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarQuickAddResponse(
    val draft: CalendarQuickAddDraftWire,
    val source: CalendarQuickAddResponseSource,
)
