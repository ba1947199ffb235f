/*
 * Serializable response holding a project detail, task id lists under snake_case moved and unmoved
 * JSON keys, and a lead-closed flag.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmLeadWinResponse(
    val project: CrmSubjectDetailWire,
    @SerialName("moved_task_ids")
    val movedTaskIds: List<String>,
    @SerialName("unmoved_task_ids")
    val unmovedTaskIds: List<String>,
    @SerialName("lead_closed")
    val leadClosed: Boolean,
)
