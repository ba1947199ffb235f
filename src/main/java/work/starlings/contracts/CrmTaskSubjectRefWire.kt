/*
 * Serializable set of five subject references, each a Patch<String> under a snake_case key;
 * defaults of Patch.Omit let decoding accept absent keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmTaskSubjectRefWire(
    @SerialName("project_id") val projectId: Patch<String> = Patch.Omit,
    @SerialName("lead_id") val leadId: Patch<String> = Patch.Omit,
    @SerialName("event_id") val eventId: Patch<String> = Patch.Omit,
    @SerialName("organization_id") val organizationId: Patch<String> = Patch.Omit,
    @SerialName("meeting_id") val meetingId: Patch<String> = Patch.Omit,
)
